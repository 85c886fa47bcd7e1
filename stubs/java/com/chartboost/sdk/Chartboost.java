// Stand-in for the Chartboost SDK's interstitials: caching fills and answers the Delegate on the
// main looper; a show opens the ad and then closes it. A test may set failWith (e.g. "NO_AD_FOUND"
// or "INTERNAL") to have the next caches fail with that error.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Chartboost {
	public interface Delegate {
		void didCacheInterstitial();
		void didFailToLoadInterstitial(String error);
		void didDismissInterstitial();
	}

	public static String failWith = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Delegate delegate;
	private boolean cached, caching;

	public Chartboost(Activity activity, String appId, String appSignature) {
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void cacheInterstitial() {
		if (cached || caching) {
			return;
		}
		caching = true;
		final String error = failWith;
		handler.post(new Runnable() {
			public void run() {
				caching = false;
				if (error != null) {
					delegate.didFailToLoadInterstitial(error);
				} else {
					cached = true;
					delegate.didCacheInterstitial();
				}
			}
		});
	}

	public boolean hasInterstitial() {
		return cached;
	}

	public void showInterstitial() {
		if (!cached) {
			return;
		}
		cached = false;
		handler.post(new Runnable() {
			public void run() {
				delegate.didDismissInterstitial();
			}
		});
	}
}
