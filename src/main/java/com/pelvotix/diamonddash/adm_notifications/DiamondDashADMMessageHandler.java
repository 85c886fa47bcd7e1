package com.pelvotix.diamonddash.adm_notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.pelvotix.diamonddash.DiamondDashMain;
import com.pelvotix.diamonddash.NotificationController;
import com.pelvotix.diamonddash.NotificationObject;
import com.pelvotix.diamonddash.R;
import com.pelvotix.diamonddash.StringConvert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an {@link ADMMessageHandlerBase} subclass, which contains
 * callback methods that are invoked when there is a new ADM message
 * to be processed.
 */
public class DiamondDashADMMessageHandler extends ADMMessageHandlerBase {

	private static final String TAG = "ADMController";
	
    /**
     * When you create a new subclass of ADMMessageHandlerBase, you must define a
     * default constructor that invokes a parent constructor.
     */
    public DiamondDashADMMessageHandler() {
        // The parent constructor requires a name; this one is the class's own name.
        super("DiamondDashADMMessageHandler");
    }
    
    /**
     * Receiver that hands incoming ADM intents to this handler.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            // Binds this receiver to the handler class, so the ADM intents it receives are handed
            // to this handler.
            super(DiamondDashADMMessageHandler.class);
        }
    }

    /**
     * This method is called when a new ADM ID has been issued to your application.
     * The ID is passed on to the native side.
     *
     * @param newRegistrationId The new ADM registration ID.
     */
    @Override
    protected void onRegistered(final String newRegistrationId) {
    	// Any exception from the native hand-off is only logged, so it never propagates out of
    	// this callback.
    	try{
    		sendADMRegistrationIdToPelvotix(newRegistrationId);
    	} catch (Exception e) {
    		Log.d(TAG, "Could not register to ADM");
    	}
    }

    public static native void sendADMRegistrationIdToPelvotix(String newRegistrationId);
    
    @Override
    protected void onUnregistered(final String registrationId) {
    	
    }

    /**
     * This method is called when ADM has encountered an error.
     * The error is ignored here.
     */
    @Override
    protected void onRegistrationError(final String errorId) {

    }

    /**
     * This method is called when a new ADM message is received.
     *  If push notifications are enabled and an activity context exists,
     *  a notification is built from the message in the background.
     *
     *  @param intent The intent containing the ADM message data
     */
    @Override
    protected void onMessage(final Intent intent) {
    	Context context = DiamondDashMain.getActivityContext();
    	// When push is disabled or no activity context exists, the message is dropped and nothing
    	// is queued for later.
    	if (NotificationController.arePushNotificationsEnabled() && context != null) {
    		NotificationObject no = new NotificationObject(context, intent);
    	    ADMNotificationAsyncTask admAT =  new ADMNotificationAsyncTask();
    		admAT.execute(no);
    	}
    }
    
    /**
     * Builds and posts a status bar notification from an ADM message.
     */
    private class ADMNotificationAsyncTask extends AsyncTask<NotificationObject, Void, Void> {
    	
		@Override
		protected Void doInBackground(NotificationObject... params) {

            Intent intent = params[0].getIntent();
            Context context = params[0].getContext();

			// These defaults are shown when the payload has no usable loc-key and loc-args or
			// fails to parse.
			String title = "DiamondDash";
			String text = "Somebody is better than you.";

			try {
				Bundle extras = intent.getExtras();
				String jsonNotificationString = extras.getString("notification", "{}");
				JSONObject payload = new JSONObject(jsonNotificationString);
                // JSONObject.getString throws JSONException for a missing key, so a payload
                // without either key falls to the catch and keeps the default text.
                if (payload != null && payload.getString("loc-args") != null && payload.getString("loc-key") != null){
					// Strips the outer array brackets and quotes, e.g. ["42"] becomes 42; a
					// multi-element array like ["a","b"] becomes a","b.
					String parsedLocArgs = payload.getString("loc-args").replace("[\"", "").replace("\"]", "");
					String finalText = NotificationController.createPushNotificationMessage(payload.getString("loc-key"), StringConvert.ISO8859_1toUTF8(parsedLocArgs));
					if (finalText != null) {
						text = finalText;
					}
					Log.d(TAG, jsonNotificationString);
					Log.d(TAG, "loc-key " + payload.getString("loc-key"));
					Log.d(TAG, "loc-args " + payload.getString("loc-args"));
                }
			} catch (JSONException je) {
				Log.d(TAG, "Failed parsing JSON string in ADM.");
			}
			
			NotificationManager mNotManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        mNotManager.createNotificationChannel(new NotificationChannel("game", title, NotificationManager.IMPORTANCE_DEFAULT));
	        Notification.Builder builder = new Notification.Builder(context, "game").setSmallIcon(R.drawable.icon).setTicker(text).setWhen(System.currentTimeMillis());
	        Intent MyIntent = new Intent(context, DiamondDashMain.class);
	        MyIntent.putExtra("extendedTitle", title);
			MyIntent.putExtra("extendedText", text);
			PendingIntent startIntent = PendingIntent.getActivity(context, text.hashCode(), MyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        Notification notification = builder.setContentTitle(title).setContentText(text).setContentIntent(startIntent).build();
	        // Tapping the notification removes it.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        // The text's hash is the notification ID, so a new message with identical text
	        // replaces the earlier one, while different texts are shown separately.
	        mNotManager.notify(text.hashCode(), notification);
	        return null;
		}
	}
}
