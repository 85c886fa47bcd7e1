package com.pelvotix.diamonddash;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game as Android does (the launcher activity through create, start and resume) and
 * reads what the engine stand-in was told: each native call is logged under the tag "game".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<DiamondDashMain> controller;
	protected DiamondDashMain activity;

	protected DiamondDashMain startGame() {
		ShadowLog.clear();
		// The device: OpenGL ES 2.0, as the game requires.
		ConfigurationInfo gles = new ConfigurationInfo();
		gles.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
		controller = Robolectric.buildActivity(DiamondDashMain.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The native calls so far, e.g. "DiamondDashMain.setVendor(0)". */
	protected static List<String> nativeCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** The native calls that start with the given prefix, e.g. "FacebookJni.onLoginCallback(". */
	protected static List<String> nativeCalls(String prefix) {
		List<String> calls = new ArrayList<String>();
		for (String call : nativeCalls()) {
			if (call.startsWith(prefix)) {
				calls.add(call);
			}
		}
		return calls;
	}
}
