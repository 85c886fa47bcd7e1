// Stand-in for Google's GCM client library (com.google.android.gcm): register issues a registration
// id and delivers it as GCM does, a REGISTRATION broadcast to the app's GCMBroadcastReceiver; the
// service it starts stores the id, which getRegistrationId then answers.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// This stub only checks the API level, while the library also throws when the device lacks
		// the com.google.android.gsf package.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	public static void checkManifest(Context context) throws PackageManager.NameNotFoundException {
		// Only the receiver's class name is checked here, not the permissions the library's check
		// also requires.
		ActivityInfo[] receivers = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
		if (receivers != null) {
			for (ActivityInfo receiver : receivers) {
				if (GCMBroadcastReceiver.class.getName().equals(receiver.name)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver for " + GCMBroadcastReceiver.class.getName() + " in the manifest");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// The sender ids are ignored; this stub broadcasts a made-up registration itself instead
		// of asking GCM to register.
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
