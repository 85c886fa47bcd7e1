/*
 * MoPub interstitial built from a config object whose "id" field names the ad unit, and loaded at
 * construction. showInterstitial shows a ready ad, announcing INTERSTITIAL_APPEAR first. Otherwise
 * it requests a load and returns false, so a later call can succeed. Load failures are only
 * printed.
 */
package net.pelvotix.whatads;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import org.json.JSONObject;

public class ProviderMoPub extends InterstitialProvider implements MoPubInterstitial.InterstitialAdListener {
	private MoPubInterstitial mInterstitial;

	ProviderMoPub(final JSONObject config, final Activity parentActivity, final Context appContext) {
		mInterstitial = new MoPubInterstitial(parentActivity, config.optString("id", ""));
		mInterstitial.setInterstitialAdListener(this);
		mInterstitial.load();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		System.out.println(errorCode);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// Reloading on dismissal keeps an ad ready for the next showInterstitial call before
		// observers hear INTERSTITIAL_CLOSED.
		mInterstitial.load();

		setChanged();
		notifyObservers(Status.INTERSTITIAL_CLOSED);
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
	}

	@Override
	public boolean showInterstitial() {
		if (mInterstitial.isReady()) {
			setChanged();
			notifyObservers(Status.INTERSTITIAL_APPEAR);
			mInterstitial.show();
			return true;
		} else {
			mInterstitial.load();
			return false;
		}
	}
}
