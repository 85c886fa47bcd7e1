// Stand-in for the Facebook SDK 3.x AppEventsLogger: app activations are logged, nothing is sent.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        Log.v("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
