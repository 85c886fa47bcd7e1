/*
 * Handles the install-referrer broadcast by URL-encoding the referrer string and saving it in a
 * private preferences file. Static helpers let other code read the stored value or delete it. If
 * the broadcast's extras cannot be read, it returns without storing anything.
 */
package com.pelvotix.diamonddash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReferralReceiver extends BroadcastReceiver {

    public static final String PREFS_KEY = "Referrer";
    private static final String PREFS_FILE_NAME = "ReferralParamsFile";

	@Override
	public void onReceive(Context context, Intent intent) {
		DiamondDashMain.getRootActivity();
		// Touching the extras throws if the bundle can't be unparcelled
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				extras.containsKey(null);
			}
		}
		catch (Exception e) {
			return;
		}
		
        if (  intent.getAction().equals("com.android.vending.INSTALL_REFERRER")  ) {
            String referrer = intent.getStringExtra("referrer");
            // A missing or empty referrer stores nothing, so any earlier stored value is kept.
            if (  referrer != null && referrer.length() != 0  ) {
                String encodedReferrer = referrer;
                try {
                    // For example "a=b&c" is stored as "a%3Db%26c".
                    encodedReferrer = URLEncoder.encode(referrer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Fall back to the raw referrer
                }
                Log.i( "ReferralReceiver", encodedReferrer );
                
                storeReferrals(context, encodedReferrer);
                Log.i( "ReferralReceiver", "ReferralReceiver: stored Referral" );
            }

        }
	}
	
	/**
	 * Overwrites any earlier value under the same key; commit writes synchronously and its boolean
	 * result is ignored.
	 */
	public static void storeReferrals(Context context, String referralsString) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFS_KEY, referralsString);
		editor.commit ();	
	}
	
	public static String retrieveReferrals(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		// Returns null when nothing has been stored or after removeReferrals.
		return preferences.getString(PREFS_KEY, null);
	}

    public static void removeReferrals(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREFS_KEY);
        editor.commit ();
    }
	
}
