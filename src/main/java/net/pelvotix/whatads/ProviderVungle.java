/*
 * Wraps the Vungle SDK as a Provider: the constructor initialises the SDK and registers this
 * object for its events, which are relayed to observers as ad start, finished or canceled.
 */
package net.pelvotix.whatads;

import android.app.Activity;
import android.content.Context;

import com.vungle.sdk.VunglePub;

import org.json.JSONObject;

public class ProviderVungle extends Provider implements VunglePub.EventListener {
	
	private Activity activity;

	ProviderVungle(JSONObject config, Activity activity, Context context) {
		this.activity = activity;
		// A config without "id" falls back to an empty string instead of failing.
		VunglePub.init(context, config.optString("id", ""));
		VunglePub.setEventListener(this);
		startUpdates();
	}

	@Override
	void checkForAds() {
	}

	@Override
	public void showAd() {
		VunglePub.isVideoAvailable(true);
		// The user id passed with the incentivized ad is read from the private "WhatAds"
		// preferences, empty when none is stored.
		VunglePub.displayIncentivizedAdvert(activity.getSharedPreferences(
				"WhatAds", Context.MODE_PRIVATE).getString("mops.whatads.userID",""), true);
	}

	@Override
	public void onPause() {
		VunglePub.onPause();
	}

	@Override
	public void onResume() {
		VunglePub.onResume();
	}

	@Override
	public void onVungleAdStart() {
		setChanged();
		notifyObservers("ad start");
	}

	@Override
	public void onVungleAdEnd() {
	}

	@Override
	public void onVungleView(double secondsViewed, double totalAdSeconds) {
		// Example: 24 of 30 seconds gives 0.8, which counts as finished; with totalAdSeconds 0 the
		// ratio is NaN (canceled) or infinite (finished).
		double watchedPercentage = secondsViewed / totalAdSeconds;

		// a view counts as finished once at least 80% of the ad was watched
		setChanged();
		if (watchedPercentage >= 0.80)
			notifyObservers(Status.FINISHED);
		else
			notifyObservers(Status.CANCELED);
	}

	@Override
	boolean isVideoAvailable() {
		return VunglePub.isVideoAvailable();
	}

}
