// Stand-in for Google's GCM client library (com.google.android.gcm): receives GCM's broadcasts and
// starts the app's GCMBaseIntentService (the one its manifest declares) with them.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ServiceInfo[] services = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo service : services) {
				if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
					context.startService(new Intent(intent).setClassName(context, service.name));
					return;
				}
			}
		} catch (Exception e) {
			Log.e("GCMBroadcastReceiver", "No GCM service to start", e);
		}
	}
}
