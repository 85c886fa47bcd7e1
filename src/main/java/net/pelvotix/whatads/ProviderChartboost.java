/*
 * Wraps a Chartboost session as an InterstitialProvider. It caches again after each dismissal, and
 * it reports appearance and closing to observers through setChanged followed by notifyObservers.
 */
package net.pelvotix.whatads;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;

import org.json.JSONObject;

public class ProviderChartboost extends InterstitialProvider implements Chartboost.Delegate {
	private Chartboost mChartboost;

	/**
	 * Caching starts at construction, so an ad can be ready by the first showInterstitial call.
	 */
	ProviderChartboost(final JSONObject config, final Activity parentActivity, final Context appContext) {
		// If the id or signature key is missing, an empty string is used, so construction does not
		// throw.
		mChartboost = new Chartboost(parentActivity, config.optString("id", ""), config.optString("signature", ""));
		mChartboost.setDelegate(this);
		mChartboost.cacheInterstitial();
	}

	@Override
	public void didCacheInterstitial() {
	}

	@Override
	public void didFailToLoadInterstitial(String error) {
		System.out.println(error);
	}

	@Override
	public void didDismissInterstitial() {
		mChartboost.cacheInterstitial();

		setChanged();
		notifyObservers(Status.INTERSTITIAL_CLOSED);
	}

	@Override
	public boolean showInterstitial() {
		if (mChartboost.hasInterstitial()) {
			setChanged();
			notifyObservers(Status.INTERSTITIAL_APPEAR);
			mChartboost.showInterstitial();
			return true;
		} else {
			// With nothing cached, a new cache request starts and the caller gets false. A later
			// call may then find an ad ready.
			mChartboost.cacheInterstitial();
			return false;
		}
	}
}
