// Stand-in for Amazon Device Messaging (com.amazon.device.messaging): startRegister issues this
// install a registration id (kept in preferences) and delivers it as ADM does, a REGISTRATION
// broadcast to the app's ADMMessageReceiver, which hands it to the message handler service.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	public void startRegister() {
		SharedPreferences prefs = context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
		String id = prefs.getString("registrationId", null);
		if (id == null) {
			id = "amzn1.adm-registration." + UUID.randomUUID();
			prefs.edit().putString("registrationId", id).commit();
		}
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		context.sendBroadcast(intent);
	}
}
