// Stand-in for the MoPub SDK's MoPubInterstitial: a load fills and answers the listener on the
// main looper; a show opens the ad and then closes it. A test may set failWith (e.g. NO_FILL or
// INTERNAL_ERROR) to have the next loads fail with that code.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	public static MoPubErrorCode failWith = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private InterstitialAdListener listener;
	private String keywords;
	private boolean ready, loading, destroyed;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void load() {
		if (loading || ready || destroyed) {
			return;
		}
		loading = true;
		final MoPubErrorCode error = failWith;
		handler.post(new Runnable() {
			public void run() {
				loading = false;
				if (destroyed || listener == null) {
					return;
				}
				if (error != null) {
					listener.onInterstitialFailed(MoPubInterstitial.this, error);
				} else {
					ready = true;
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public boolean show() {
		if (!ready || destroyed) {
			return false;
		}
		ready = false;
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onInterstitialShown(MoPubInterstitial.this);
					listener.onInterstitialDismissed(MoPubInterstitial.this);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		ready = false;
		listener = null;
	}
}
