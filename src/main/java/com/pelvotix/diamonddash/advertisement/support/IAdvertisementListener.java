/*
 * Callback contract through which ad sources report click, close, display, error and ready events,
 * each tagged with the ad network that raised it.
 */
package com.pelvotix.diamonddash.advertisement.support;

public interface IAdvertisementListener {
	
	public enum AdvertisementSource {
		AD_GOOGLE,
		AD_MILLENNIAL,
		AD_MOPUB,
		AD_COLONY
	}
	
	/**
	 * Keys for the settings map handed to IAdvertisementSource.setup.
	 */
	public enum AdvertisementKey {
		AD_KEY_APPLICATION_ID,
		AD_KEY_ZONE_ID
	}
	
	public void onAdClicked(AdvertisementSource source);
	public void onAdClosed(AdvertisementSource source);
	public void onAdDisplayed(AdvertisementSource source);
	public void onAdError(AdvertisementSource source ,String error);
	public void onAdReady(AdvertisementSource source);

}
