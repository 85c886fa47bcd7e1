// Stand-in for Amazon Device Messaging (com.amazon.device.messaging): the service that
// ADMMessageReceiver starts; it hands each intent to the callback that matches it.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {
	protected ADMMessageHandlerBase(String name) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
				onMessage(intent);
			} else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
				onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);
}
