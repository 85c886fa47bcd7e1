/*
 * Singleton that connects the game's native code to two ad paths: MoPub interstitials through an
 * IAdvertisementSource wrapper, and rewarded videos through WhatAds. setupGui must run before the
 * customer-id and video methods, because it creates the WhatAds instance they use. setupKeys must
 * run before connectMoPub so that the key map handed to the wrapper holds the unit id. Wrapper
 * events come back through the IAdvertisementListener callbacks. A MoPub close is reported to
 * native code with advertisementMopubFinished, and a WhatAds FINISHED status reports the video
 * reward with advertisementVideoV4VCFeedbackReceived.
 */
package com.pelvotix.diamonddash.advertisement;

import android.app.Activity;
import android.util.Log;

import com.applifier.impact.android.ApplifierImpact;
import com.jirbo.adcolony.AdColony;
import com.pelvotix.diamonddash.CCUserDefault;
import com.pelvotix.diamonddash.advertisement.sources.MoPubInterstitialWrapper;
import com.pelvotix.diamonddash.advertisement.support.IAdvertisementListener;
import com.pelvotix.diamonddash.advertisement.support.IAdvertisementManager;
import com.pelvotix.diamonddash.advertisement.support.IAdvertisementSource;

import java.util.HashMap;
import java.util.Map;

import net.pelvotix.whatads.Status;
import net.pelvotix.whatads.WhatAds;
import net.pelvotix.whatads.WhatAdsListener;

@SuppressWarnings("unused")
public class AdvertisementManager implements IAdvertisementManager, IAdvertisementListener, WhatAdsListener {

	/**
	 * Environment name passed to the WhatAds constructor in setupGui.
	 */
	private static String VIDEO_ENVIRONMENT = "production";
	private final String VIDEO_CURRENCY_NAME = "coins";
	/**
	 * Reward amount of 100, used both as the availability answer of getAdColonyAdvertisementCoins
	 * and in the FINISHED reward callback.
	 */
	private final Integer VIDEO_COINS = 100;
	private final String ADCOLONY_AP_ID = "YOUR_ADCOLONY_APP_ID";

	private String adColonyZoneId = null;
	private String moPubUnitId = null;

	/**
	 * Filled by setupKeys and passed whole to the wrapper's setup, which reads only
	 * AD_KEY_APPLICATION_ID from it.
	 */
	private final Map<AdvertisementKey, String> MOPUB_INTERSTITIAL_KEYS = new HashMap<AdvertisementKey, String>();
	private final Map<AdvertisementKey, String> ADCOLONY_INTERSTITIAL_KEYS = new HashMap<AdvertisementKey, String>();

	/**
	 * Lazily created by the synchronized getAdvertisementManager.
	 */
	private static AdvertisementManager advertisementManager = null;

	/**
	 * Together with facebookCustomerId, this decides whether a new id is forwarded to WhatAds as
	 * the user id.
	 */
	private String deviceCustomerId = null;
	private String facebookCustomerId = null;
	
	/**
	 * destroy casts this field back to MoPubInterstitialWrapper, so the field must keep holding
	 * that concrete type.
	 */
	private final IAdvertisementSource moPubWrapper = new MoPubInterstitialWrapper();
	
	protected AdvertisementManager() {}

	/**
	 * Static native methods carry results back to the native game code.
	 */
	public static native void advertisementVideoPlaybackFinished();
	public static native void advertisementVideoV4VCFeedbackReceived(String currencyName, int coins, boolean success);
	
	public static native void advertisementMopubFinished(boolean success);
	
	private WhatAds whatAds = null;
	private Activity guiActivity = null;
	
	@Override
	public void setupGui(Activity activity)
	{
		Log.d("Advertisement", "setupGui");
		guiActivity = activity;
		
		// Every later whatAds call depends on this instance, so setupGui has to come first.
		whatAds = new WhatAds(activity, activity.getApplicationContext(), VIDEO_ENVIRONMENT);
		whatAds.addListener(this);
		
		// The stored id is passed to the singleton, which then becomes the initial WhatAds user id
		// if no id has been set yet.
		String deviceId = CCUserDefault.getStringForKey("FacebookEquivalentUUID");
		getAdvertisementManager().setupDeviceCustomerId(deviceId);
	}
	
	@Override
	public boolean setupKeys(String advertisementMopubUnitId, String advertisementAdColonyZoneId) {
		
		Log.d("Advertisement", "setupKeys");
		
		// MOPUB
		if (advertisementMopubUnitId != null && advertisementMopubUnitId.length() > 2) {
			moPubUnitId = advertisementMopubUnitId;
			MOPUB_INTERSTITIAL_KEYS.put(AdvertisementKey.AD_KEY_APPLICATION_ID, advertisementMopubUnitId);
		}

		return true;
	}
	
	@Override
	public boolean setupDeviceCustomerId(String deviceCustomerID) {
		Log.i("Advertisement", "AdvertisementManager::setupDeviceCustomerId: " + deviceCustomerID);
		
		// The device id is only used as user id while no other id has been set
		if (facebookCustomerId == null && deviceCustomerId == null)
			whatAds.setUserID(deviceCustomerID);
		
		deviceCustomerId = deviceCustomerID;
		return true;
	}
	
	@Override
	public boolean setupFacebookCustomerId(String facebookCustomerID) {
		Log.i("Advertisement", "AdvertisementManager::setupFacebookCustomerId: " + facebookCustomerID);

		// The first Facebook id replaces a device-based user id. Later Facebook ids are stored but
		// not forwarded.
		if (facebookCustomerId == null)
			whatAds.setUserID(facebookCustomerID);
		
		facebookCustomerId = facebookCustomerID;
		return true;
	}

	@Override
	public boolean connectMoPub() {
		Log.i("Advertisement", "AdvertisementManager::connectMoPub");
		
		boolean success = false;
		
		// Any exception from the wrapper's setup is logged and turned into a false result.
		try {
			moPubWrapper.setup(this, guiActivity, MOPUB_INTERSTITIAL_KEYS);
			success = true;
			
		} catch (Exception exception) {
			Log.e("Advertisement", "AdvertisementManager::connectMoPub: exception thrown");
			exception.printStackTrace();
		}
		
		return success;
	}

	@Override
	public boolean connectAdColony() {
		Log.i("Advertisement", "AdvertisementManager::connectAdColony");
		reloadAdColonyAdvertisement();
		return true;
	}

	@Override
	public boolean isMoPubAdvertisementAvailable() {
		boolean success = false;
		
		// isAdReady returns 1 when the interstitial is ready and 0 otherwise, so only 1 maps to
		// true.
		int res = moPubWrapper.isAdReady();
		if(res > 0)
			success = true;
		
		Log.i("Advertisement", "AdvertisementManager::isMoPubAdvertisementAvailable: " + success);
		
		return success;
	}
	
	@Override
	public int getAdColonyAdvertisementCoins() {
		// The coin count doubles as an availability flag: 100 when WhatAds has a video, 0 when it
		// does not.
		Integer coins = 0;
		
		
			if (!whatAds.isVideoAvailable())
			{
				Log.i("Advertisement", "AdvertisementManager::getAdColonyAdvertisementCoins: NOT READY");
				coins = 0;
			}
			else {
				Log.i("Advertisement", "AdvertisementManager::getAdColonyAdvertisementCoins: READY" + VIDEO_COINS);
				coins = VIDEO_COINS;
			}
		
		return coins;
	}
	
	@Override
	public boolean reloadMoPubAdvertisement() {
		Log.i("Advertisement", "AdvertisementManager::reloadMoPubAdvertisement");
		return moPubWrapper.reloadAdvertisement();
	}
	
	@Override
	public boolean reloadAdColonyAdvertisement() {
		Log.i("Advertisement", "AdvertisementManager::reloadAdColonyAdvertisement");
		return true;
	}
	
	@Override
	public boolean showMoPub() {
		boolean res = moPubWrapper.showAdvertisement();
		Log.i("Advertisement", "AdvertisementManager::showMoPub: " + res);
		return res;
	}

	@Override
	public boolean showAdColony() {
		Log.i("Advertisement", "AdvertisementManager::showVideo");
		// Returns true without checking whether a video was actually shown. Completion arrives
		// separately through onStatusUpdate.
		whatAds.showAd();
		return true;
	}

	@Override
	public void onAdError(AdvertisementSource advertisementSource, String message) {
		Log.e("Advertisement", "AdvertisementManager::onAdError: " + advertisementSource + ": " + message);
	}

	@Override
	public void onAdDisplayed(AdvertisementSource advertisementSource) {
		Log.i("Advertisement", "AdvertisementManager::onAdDisplayed: " + advertisementSource);
	}

	@Override
	public void onAdClosed(AdvertisementSource advertisementSource) {
		Log.i("Advertisement", "AdvertisementManager::onAdClosed: " + advertisementSource);
		
		// AD_COLONY closes are only logged, since video completion is reported by onStatusUpdate.
		// Any other source, including AD_MOPUB, reports the interstitial as finished with success
		// true.
		if (advertisementSource == AdvertisementSource.AD_COLONY) {
			Log.i("Advertisement", "AdvertisementManager::onAdClosed: calling advertisementVideoPlaybackFinished ");
		}
		else
		{
			advertisementMopubFinished(true);
		}
	}
	
	@Override
	public void onAdClicked(AdvertisementSource advertisementSource) {
		Log.i("Advertisement", "AdvertisementManager::onAdClicked: " + advertisementSource);
	}

	@Override
	public void onAdReady(AdvertisementSource advertisementSource) {
		Log.i("Advertisement", "AdvertisementManager::onAdReady: " + advertisementSource);
	}

	public void pause() {
		// Lifecycle forwarding: resume also moves ApplifierImpact to the new activity, but only
		// when its instance exists.
		AdColony.pause();
	}
	
	public void resume(Activity activity) {
		AdColony.resume(activity);
		
	    if (ApplifierImpact.instance != null) {
	      ApplifierImpact.instance.changeActivity(activity);
	    }
	}
	
	public void destroy() {
		((MoPubInterstitialWrapper) moPubWrapper).destroy();
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	static public synchronized AdvertisementManager getAdvertisementManager() {
		if (advertisementManager == null) {
			advertisementManager = new AdvertisementManager();
		}
		
		return advertisementManager;
	}
	
	@Override
	public void onStatusUpdate(Status status) {
		// Statuses other than FINISHED are ignored. FINISHED reports "coins", 100 and success true
		// to native code.
		if (status == Status.FINISHED)
		{
			Log.i("Advertisement", "AdvertisementManager::onStatusUpdate: calling advertisementVideoPlaybackFinished ");
			
			advertisementVideoV4VCFeedbackReceived(VIDEO_CURRENCY_NAME, VIDEO_COINS, true); 
		}
	}


}
