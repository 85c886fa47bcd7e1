package com.pelvotix.diamonddash.advertisement.support;

import android.app.Activity;

public interface IAdvertisementManager {

	public boolean connectAdColony();
	
	public boolean connectMoPub();

	public int getAdColonyAdvertisementCoins();

	public boolean isMoPubAdvertisementAvailable();

	public boolean reloadAdColonyAdvertisement();

	public boolean reloadMoPubAdvertisement();

	public boolean setupDeviceCustomerId(String customId);

	public boolean setupFacebookCustomerId(String customerId);

	public void setupGui(Activity activity);

	/**
	 * Both ids come in one call, so one cannot be set without the other.
	 */
	public boolean setupKeys(String moPubUnitId, String adColonyZoneId);

	public boolean showAdColony();

	public boolean showMoPub();
}
