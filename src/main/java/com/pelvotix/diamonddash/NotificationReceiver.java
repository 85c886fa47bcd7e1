/*
 * Handles incoming broadcasts: those whose extras mark their origin as helpshift go to Helpshift,
 * and all others are turned into a system notification on a background task. The task takes the
 * message from the extra under NotificationController.TEXT, falling back to a default, posts it on
 * the "game" channel, and sets the tap action to open DiamondDashMain with the title and text as
 * extras. Both the notification ID and the tap intent's request code come from the message's hash
 * code.
 */
package com.pelvotix.diamonddash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.helpshift.Helpshift;

public class NotificationReceiver extends BroadcastReceiver {
	NotificationManager nm;
	private static final int NOTIF_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Carries the context and intent into the background task.
		NotificationObject no = new NotificationObject(context, intent);
		
		// Check if message is from helpshift or game
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().getString("origin") != null
				&& intent.getExtras().getString("origin").equals("helpshift")) {
			// Reached only when extras exist and origin equals helpshift; a missing intent, extras
			// or origin all take the game path.
			Helpshift.handlePush(context, intent);
		} else {
			new NotificationAsyncTask().execute(no);
		}
	}

	private class NotificationAsyncTask extends AsyncTask<NotificationObject, Void, Void> {
		@Override
		protected Void doInBackground(NotificationObject... params) {
			params[0].getIntent();
			Context context = params[0].getContext();

			Bundle intentExtras = params[0].getIntent().getExtras();
			String title = "DiamondDash";
			String message = "Something incredible has happened!";
			
			// Alarms from NotificationController supply TEXT; other broadcasts keep the default
			// message.
			if(intentExtras!=null)
			{
				String text = intentExtras.getString(NotificationController.TEXT);
				if (text != null) {
					message = text;
				}
			}
			
			// Get the notification manager service.
            NotificationManager mNotManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not add a second channel, so this
            // runs on every notification.
            mNotManager.createNotificationChannel(new NotificationChannel("game", title, NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder builder = new Notification.Builder(context, "game").setSmallIcon(R.drawable.notifyicon).setTicker(message).setWhen(System.currentTimeMillis());

            Intent MyIntent = new Intent(context, DiamondDashMain.class);
            MyIntent.putExtra("extendedTitle", title);
            MyIntent.putExtra("extendedText", message);

            // Distinct messages get distinct PendingIntents; a repeated message reuses one and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent startIntent = PendingIntent.getActivity(context, message.hashCode(), MyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification mNotification = builder.setContentTitle(title).setContentText(message).setContentIntent(startIntent).build();

            // The notification is dismissed once the user taps it.
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            // An identical message replaces the shown notification, while different messages
            // appear side by side.
            mNotManager.notify(message.hashCode(), mNotification);
			return null;
		}
	}
}
