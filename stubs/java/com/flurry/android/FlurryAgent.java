// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): sessions and events are
// written to the log under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "logEvent(" + event + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}
}
