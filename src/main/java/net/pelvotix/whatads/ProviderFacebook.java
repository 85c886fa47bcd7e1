package net.pelvotix.whatads;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONObject;

public class ProviderFacebook extends InterstitialProvider implements InterstitialAdListener {
	private InterstitialAd interstitialAd;
	
	/**
	 * Loading starts at construction, so an ad can be ready by the first showInterstitial call.
	 */
	ProviderFacebook(final JSONObject config,final Activity parentActivity,final  Context appContext) {
		this.interstitialAd = new InterstitialAd(parentActivity, config.optString("id", ""));
		this.interstitialAd.setAdListener(this);
	
		this.interstitialAd.loadAd();
	}

	@Override
	public boolean showInterstitial() {
		if (this.interstitialAd.isAdLoaded()) {
			// Observers hear INTERSTITIAL_APPEAR before show() is called. When nothing is loaded,
			// a load is requested and false returned, so a later call can succeed.
			setChanged();
			notifyObservers(Status.INTERSTITIAL_APPEAR);
			this.interstitialAd.show();
			return true;
		} else {
			this.interstitialAd.loadAd();
			return false;
		}
	}

	@Override
	public void onError(Ad ad, AdError error) {
		// A failed load is only printed; a new load comes from showInterstitial or a dismissal.
		System.out.println(error.getErrorMessage());
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		// no-op
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		// The next ad starts loading before observers handle the close.
		this.interstitialAd.loadAd();
		setChanged();
		notifyObservers(Status.INTERSTITIAL_CLOSED);
	}

	@Override
	public void onAdClicked(Ad ad) {
		// no-op
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// no-op
	}
}
