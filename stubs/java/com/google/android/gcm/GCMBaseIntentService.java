// Stand-in for Google's GCM client library (com.google.android.gcm): the service that
// GCMBroadcastReceiver starts; a registration id is stored and handed to onRegistered, a message
// to onMessage.
package com.google.android.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GCMBaseIntentService extends Service {
	protected GCMBaseIntentService(String... senderIds) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
				onMessage(this, intent);
			} else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
				String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
