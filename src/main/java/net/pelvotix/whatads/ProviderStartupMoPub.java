/*
 * MoPub interstitial for app start that picks the tablet or phone ad unit and tags requests with a
 * language keyword. Nothing loads in the constructor. The first showInterstitial call on an
 * unready ad requests a load, and onInterstitialLoaded then announces INITIAL_INTERSTITIAL_APPEAR
 * and shows the ad straight away. Dismissal sends INITIAL_INTERSTITIAL_CLOSED and, unlike
 * ProviderMoPub, requests no new load.
 */
package net.pelvotix.whatads;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class ProviderStartupMoPub extends InterstitialProvider implements MoPubInterstitial.InterstitialAdListener {
	private String AdZoneIdPhone = "YOUR_MOPUB_PHONE_AD_UNIT_ID";
	private String AdZoneIdTablet = "YOUR_MOPUB_TABLET_AD_UNIT_ID";
	private MoPubInterstitial mInterstitial;

	ProviderStartupMoPub(String languageCode, boolean isTablet, final Activity parentActivity, final Context appContext) {
		String AdZoneId = isTablet ? AdZoneIdTablet : AdZoneIdPhone;
		mInterstitial = new MoPubInterstitial(parentActivity, AdZoneId);
		mInterstitial.setInterstitialAdListener(this);
		// Keywords are set before any load, so every request carries a value such as
		// "language:en".
		mInterstitial.setKeywords("language:" + languageCode);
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
		setChanged();
		notifyObservers(Status.INITIAL_INTERSTITIAL_CLOSED);
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// the startup interstitial is shown as soon as it has loaded
		setChanged();
		notifyObservers(Status.INITIAL_INTERSTITIAL_APPEAR);
		mInterstitial.show();
	}

	@Override
	public boolean showInterstitial() {
		// An ad that is already loaded gets the same INITIAL_INTERSTITIAL_APPEAR event here as it
		// does from the load callback.
		if (mInterstitial.isReady()) {
			setChanged();
			notifyObservers(Status.INITIAL_INTERSTITIAL_APPEAR);
			mInterstitial.show();
			return true;
		} else {
			mInterstitial.load();
			return false;
		}
	}
}
