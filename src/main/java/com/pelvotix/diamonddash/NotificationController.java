/*
 * Schedules and cancels local notification alarms and keeps push-notification settings and
 * localized message templates in a private SharedPreferences file named after the package plus
 * ".GCM". All state is static: the constructor stores the context and AlarmManager, so it must run
 * before any static method except arePushNotificationsEnabled, which returns false until then.
 * Alarms fire a broadcast to NotificationReceiver carrying the message under the TEXT extra. An
 * alarm is identified by an action built from the notification ID together with that ID's hash
 * code as request code, so scheduling and cancelling with the same ID target the same
 * PendingIntent.
 */
package com.pelvotix.diamonddash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController {
	private static Context context;
	/**
	 * Extra key also read by NotificationReceiver to get the message text.
	 */
	public static String TEXT = "TEXT";
	public static String TAG = "NotificationController";
	private static AlarmManager am;

	/**
	 * Replaced by the sender's name in a stored template.
	 */
	private static final String NAME_PLACEHOLDER = "{0}";

	private static final String JSON_KEY = "loc-key";
	private static final String JSON_NAME = "loc-args";
	private static final String JSON_MESSAGE = "message";

	private static final String GCM_PREF_SUFFIX = ".GCM";
	private static final String GCM_PREF_ENABLED = "GCMenabled";

	
	public static void createNotificationInFuture(String notificationId, String message, String timeInSeconds) {
		// Non-numeric input throws NumberFormatException to the caller; the value is seconds, so
		// "5" becomes 5000 milliseconds below.
		long time = Long.parseLong(timeInSeconds);
	    Calendar myCalendar = Calendar.getInstance();
	    myCalendar.setTimeInMillis(time*1000);
	    Log.d(TAG, "Creating notification: "+notificationId+", Hash code: "+notificationId.hashCode());
	    
		Intent intentAlarm = new Intent(context, NotificationReceiver.class);
		intentAlarm.putExtra(TEXT, message);
		// PendingIntent matching ignores extras, so this action is what makes each notification ID
		// a distinct alarm.
		intentAlarm.setAction(context.getPackageName()+"."+notificationId);
		
		// FLAG_UPDATE_CURRENT swaps in the new message extra if a PendingIntent for this ID
		// already exists.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, notificationId.hashCode(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(pIntent);
		// RTC does not wake the device; the alarm is delivered once the device is awake after the
		// given time.
		am.set(AlarmManager.RTC, myCalendar.getTimeInMillis(), pIntent);
	}
	
	public static void cancelNotificationInFuture(String notificationId){
		// Rebuilt without the message extra, which still matches the scheduled PendingIntent since
		// extras are not compared.
		Intent intentAlarm = new Intent(context, NotificationReceiver.class);
		intentAlarm.setAction(context.getPackageName()+"."+notificationId);
		
		PendingIntent pIntent = PendingIntent.getBroadcast(context, notificationId.hashCode(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Log.d(TAG, "Canceling notification: "+notificationId+", Hash code: "+notificationId.hashCode());
		am.cancel(pIntent);
	}
	
	public static void setLocalizedPushNotificationString(String key, String value)
	{
		Log.d(TAG, "Putting |"+key+":"+value+"| into SharedPreferences.");
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+GCM_PREF_SUFFIX, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the template is stored when this returns.
		editor.commit();
	}
	
	/* Example push:
	 * {"message": {"loc-key":"GCM_ATTACKEDYOU_TITLE", "loc-args":["Dummy"]}}
	 */
	public static String createPushNotificationMessageFromJSON(String json){
		// Returned unchanged when the JSON is malformed or lacks the expected fields.
		String message = "Somebody is better than you.";
		try{
			JSONObject firstLevelObj = new JSONObject(json);
			JSONObject infoObject = firstLevelObj.getJSONObject(JSON_MESSAGE);
			// Only the first loc-args entry is used; in the example push the name is Dummy and the
			// key GCM_ATTACKEDYOU_TITLE.
			String name = infoObject.getJSONArray(JSON_NAME).getString(0);
			String key = infoObject.getString(JSON_KEY);
			message = createPushNotificationMessage(key, name);
			Log.d(TAG, "Final Message: "+message);
		} catch(JSONException e){
			Log.d(TAG, "Failed parsing JSON string in GCM/ADM."); 
		}
		return message;
	}
	
	public static String createPushNotificationMessage(String key, String name)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+GCM_PREF_SUFFIX, Context.MODE_PRIVATE);
		// Falls back to a built-in template when no text was stored for the key.
		String result = prefs.getString(key, "{0} is better than you.");
		// Every placeholder is replaced, so with name Dummy the fallback reads "Dummy is better
		// than you."
		result = result.replace(NAME_PLACEHOLDER, name);
		return result;
	}
	
	public static void disablePushNotifications(){
		Log.d(TAG, "Disabling PushNotifications.");
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+GCM_PREF_SUFFIX, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(GCM_PREF_ENABLED, false);
		editor.commit();
	}
	
	public static void enablePushNotifications(){
		Log.d(TAG, "Enabling PushNotifications.");
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+GCM_PREF_SUFFIX, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(GCM_PREF_ENABLED, true);
		editor.commit();
	}
	
	public static boolean arePushNotificationsEnabled(){
		boolean result = false;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+GCM_PREF_SUFFIX, Context.MODE_PRIVATE);
			// Defaults to enabled when the flag was never written.
			result = prefs.getBoolean(GCM_PREF_ENABLED, true); 
		}
		return result;
	}
	
	/**
	 * Each new instance overwrites the shared static context and AlarmManager.
	 */
	public NotificationController(Context ctx) {
		context = ctx;
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
