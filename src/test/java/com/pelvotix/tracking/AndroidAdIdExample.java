package com.pelvotix.tracking;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the ad id plug-in as Unity would: sets the current activity and calls fetchAdId, first on a
 * Google device (id from -Dadvertising.id, else a random one), then on an Amazon Fire device.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAdIdExample {

	private void fetchAndPrint(String device) throws Exception {
		// Each device is a fresh process for the plug-in, which fetches only once.
		Field provider = AndroidAdId.class.getDeclaredField("provider");
		provider.setAccessible(true);
		provider.set(null, null);
		ShadowLog.clear();

		AndroidAdId.fetchAdId("AdIdReceiver");

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println(device + " device, Unity received: " + item.msg);
		}
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		fetchAndPrint("Google");

		ShadowBuild.setManufacturer("Amazon");
		Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "fire-0000-1111-2222");
		fetchAndPrint("Fire");
	}
}
