/*
 * Service receiving GCM callbacks. A push whose extras mark its origin as helpshift is handed to
 * Helpshift. Any other push becomes a NotificationObject, and an AsyncTask posts it as a system
 * notification. A new registration id reaches native code only when GCMController's flag says the
 * app started registration. Every callback ends by calling stopSelf; for messages and
 * registrations this happens right after the background task is started, without waiting for it.
 */
package com.pelvotix.diamonddash.gcm_notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.helpshift.Helpshift;
import com.pelvotix.diamonddash.DiamondDashMain;
import com.pelvotix.diamonddash.NotificationController;
import com.pelvotix.diamonddash.NotificationObject;
import com.pelvotix.diamonddash.R;
import com.pelvotix.diamonddash.StringConvert;

public class GCMIntentService extends GCMBaseIntentService{

	public GCMIntentService(){
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// This sets GCMController's static context even when the process was started by a push.
		// The one-argument constructor leaves wasStartedFromApp untouched.
		new GCMController(context);
		if(NotificationController.arePushNotificationsEnabled()) {
			// A missing intent, missing extras or missing origin all count as a game notification;
			// only an origin equal to "helpshift" goes to Helpshift.
			if (intent == null || intent.getExtras() == null || intent.getExtras().getString("origin") == null ||  !intent.getExtras().getString("origin").equals("helpshift")){
				NotificationObject no = new NotificationObject(context, intent);
				GCMNotificationAsyncTask doShowNotification = new GCMNotificationAsyncTask();
				doShowNotification.execute(no);
			} else {
				Helpshift.handlePush(context, intent);
			}
		}
		this.stopSelf();
	}


	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCMBaseIntentService", "Error when receiving Google Cloud Message: " + errorId);
		this.stopSelf();
	}

	@Override
	protected void onRegistered(Context context, String id) {
		Log.d("GCMBaseIntentService", "Receiving Google Cloud Message registration: " + id);
		// wasStartedFromApp defaults to false and is set only through the two-argument
		// constructor. Otherwise the id is just logged.
		if (GCMController.wasStartedFromApp()) {
			new PelvotixRegistrationAsyncTask().execute(id);
		}
		this.stopSelf();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		this.stopSelf();
	}

	/**
	 * Hands the registration id to the native side off the service's thread.
	 */
	private class PelvotixRegistrationAsyncTask extends AsyncTask<String, Void, Void> {	
		@Override
		protected Void doInBackground(String... registrationId) {
			GCMController.sendGCMRegistrationIdToPelvotix(registrationId[0]);
			return null;
		}		
	}

	private class GCMNotificationAsyncTask extends AsyncTask<NotificationObject, Void, Void> {	
		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(NotificationObject... params) {
			Intent intent = params[0].getIntent();
			Context context = params[0].getContext();

			// These defaults are used when loc-args or loc-key is absent, or when
			// createPushNotificationMessage returns null.
			String extendedTitle = "DiamondDash";
			String extendedText = "Somebody is better than you.";
			Bundle bundle = intent.getExtras();
			if ( bundle != null && bundle.getString("loc-args") != null && bundle.getString("loc-key") != null) {
				// This strips the JSON-array brackets and quotes from loc-args, for example
				// ["Anna"] becomes Anna. Only those exact sequences are removed, so ["A","B"]
				// leaves A","B.
				String playerName = bundle.getString("loc-args").replace("[\"", "");
				playerName = playerName.replace("\"]", "");
				playerName = StringConvert.ISO8859_1toUTF8(playerName);
				String message = NotificationController.createPushNotificationMessage(bundle.getString("loc-key"), playerName);
				extendedText = (message == null ? extendedText : message);
				Log.d("GCMBaseIntentService", intent.toString());
				Log.d("GCMBaseIntentService", "loc-key" + bundle.getString("loc-key"));
				Log.d("GCMBaseIntentService", "loc-args" + bundle.getString("loc-args"));
			}

			NotificationManager mNotManager = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
			// The channel with id "game" is created on every push; Android treats re-creating an
			// existing channel id as an update of its name.
			mNotManager.createNotificationChannel(new NotificationChannel("game", extendedTitle, NotificationManager.IMPORTANCE_DEFAULT));
			Notification.Builder builder = new Notification.Builder(context, "game").setSmallIcon(R.drawable.icon).setTicker(extendedText).setWhen(System.currentTimeMillis());

			Intent MyIntent=new Intent(context,DiamondDashMain.class);
			MyIntent.putExtra("extendedTitle", extendedTitle);
			MyIntent.putExtra("extendedText", extendedText);
			// The request code and the notification id both come from the text's hash. A push with
			// the same text reuses the PendingIntent, with its extras refreshed by
			// FLAG_UPDATE_CURRENT, and replaces the earlier notification instead of adding
			// another.
			PendingIntent startIntent=PendingIntent.getActivity(context,extendedText.hashCode(),MyIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = builder.setContentTitle(extendedTitle).setContentText(extendedText).setContentIntent(startIntent).build();
			// FLAG_AUTO_CANCEL removes the notification when the user taps it and DiamondDashMain
			// opens.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			mNotManager.notify(extendedText.hashCode(), notification);
			return null;
		}		
	}
}
