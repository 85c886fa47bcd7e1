/*
 * Holds a process-wide Context and a started-from-app flag in static fields, and uses GCMRegistrar
 * to register the device. One of the constructors must run before registerGCM, because registerGCM
 * reads the static context. The constructors overwrite the shared fields, so the latest instance
 * wins.
 */
package com.pelvotix.diamonddash.gcm_notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMController extends Object{
	private static Context context = null;
	private static boolean wasStartedFromApp = false;
	private final static String TAG = "GCMController";

	public GCMController(Context inContext) {
		context = inContext;
	}

	public GCMController(Context inContext, boolean wasStartedFromApp) {
		context = inContext;
		GCMController.wasStartedFromApp = wasStartedFromApp;
	}

	public static boolean hasContext() {
		return context != null;
	}

	public static boolean wasStartedFromApp() {
		return wasStartedFromApp;
	}
	
	
	public static void registerGCM() {

		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			// If GCMRegistrar has no stored id, registration starts and the id arrives later in
			// GCMIntentService.onRegistered. Otherwise the existing id goes straight to native
			// code.
			if (regId.equals("")) {
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			}
			else {
				Log.v(TAG, "Google Cloud Message already registered: " + regId);
				sendGCMRegistrationIdToPelvotix(regId);
			}
		}
		catch (Exception e) {
			// Any exception from the checks or the register call is logged here and swallowed, so
			// callers get no signal that registration failed.
			Log.d(TAG, "Could not register to GCM - wrong Android version < 2.2 or Google Play not installed.");
		}
	}
	
	public static native void sendGCMRegistrationIdToPelvotix(String id);
}
