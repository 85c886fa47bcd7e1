/*
 * Starts the launcher activity once and checks that start-up passed its checks: no other activity
 * started, the static Facebook and advertisement controllers set, and portrait orientation
 * requested. It also checks the values the engine received in the native call log. The main looper
 * is then moved eight seconds ahead to show that a timer dismisses the splash dialog.
 */
package com.pelvotix.diamonddash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class StartTest extends GameTestBase {

	@Test
	public void launcherStartsPastItsChecksAndHandsDeviceValuesToTheEngine() {
		startGame();

		// Past the library and version checks: no update screen, the controllers are there.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotNull(DiamondDashMain.facebookController);
		assertNotNull(DiamondDashMain.advertisementController);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		List<String> calls = nativeCalls();
		// Calls with fixed values are matched in full. Those whose values depend on the device are
		// matched by prefix and must occur exactly once.
		assertTrue(calls.contains("DiamondDashMain.getVersionsCode()"));
		assertEquals(1, nativeCalls("DiamondDashMain.setLocale(").size());
		assertTrue(calls.contains("DiamondDashMain.setAppName(\"Diamond Dash\")"));
		assertTrue(calls.contains("DiamondDashMain.setAppVersion(\"1.0\")"));
		assertTrue(calls.contains("DiamondDashMain.setFBAppInstalled(false)"));
		assertTrue(calls.contains("DiamondDashMain.setThousandsSeparator(\",\")"));
		assertTrue(calls.contains("DiamondDashMain.setVendor(0)"));
		assertEquals(1, nativeCalls("DiamondDashMain.setDeviceName(").size());
		assertEquals(1, nativeCalls("DiamondDashMain.setOSVersion(").size());
		assertEquals(1, nativeCalls("DiamondDashMain.setCocos2DXScreenProperties(").size());

		// The splash shows until its timer removes it.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Eight seconds of looper time is enough for the splash timer to fire.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
		assertTrue(!splash.isShowing());
	}
}
