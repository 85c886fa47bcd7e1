/*
 * Contract for one ad network: setup takes the listener, activity and keyed settings and may
 * throw; the source then reloads, reports readiness and shows ads.
 */
package com.pelvotix.diamonddash.advertisement.support;

import android.app.Activity;

import java.util.Map;

public interface IAdvertisementSource {
	public int isAdReady();
	public boolean reloadAdvertisement();
	public void setCustomId(String customId);
	
	public void setup(IAdvertisementListener advertisementListener,
			Activity activity, Map<IAdvertisementListener.AdvertisementKey, String> keys)
			throws Exception;

	public boolean showAdvertisement();
}
