/*
 * Checks which advertising id AndroidAdId sends to Unity. On a default device the id comes from
 * the advertising.id system property, and on an Amazon device it comes from the advertising_id
 * secure setting. Each test resets the plug-in's static provider field first so that it fetches
 * again.
 */
package com.pelvotix.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidAdIdTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// AndroidAdId fetches only once per process; each test plays a fresh process.
		Field provider = AndroidAdId.class.getDeclaredField("provider");
		// setAccessible lets the test write the field whatever its declared access; setting it to
		// null makes the next fetchAdId start over.
		provider.setAccessible(true);
		provider.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plug-in is given this Robolectric activity as Unity's current activity.
		UnityPlayer.currentActivity = activity;
		// The id the default device path sends; tearDown clears it so it does not leak into other
		// tests.
		System.setProperty("advertising.id", "google-ad-id");
	}

	@After
	public void tearDown() {
		System.clearProperty("advertising.id");
	}

	/**
	 * Joins the messages logged under the "Unity" tag, each followed by a newline; the assertions
	 * compare against this text.
	 */
	private String unityMessages() {
		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.append(item.msg).append('\n');
		}
		return messages.toString();
	}

	@Test
	public void googleDeviceSendsTheGoogleAdvertisingId() {
		AndroidAdId.fetchAdId("AdReceiver");

		// The message calls the named receiver's OnReceivedAndroidAdId with the id in quotes.
		assertEquals("AdReceiver.OnReceivedAndroidAdId(\"google-ad-id\")\n", unityMessages());
	}

	@Test
	public void fireDeviceSendsTheIdFromTheSecureSetting() {
		// With the manufacturer set to Amazon, the id is read from the advertising_id secure
		// setting instead of the system property.
		ShadowBuild.setManufacturer("Amazon");
		Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "fire-ad-id");

		AndroidAdId.fetchAdId("AdReceiver");

		assertEquals("AdReceiver.OnReceivedAndroidAdId(\"fire-ad-id\")\n", unityMessages());
	}
}
