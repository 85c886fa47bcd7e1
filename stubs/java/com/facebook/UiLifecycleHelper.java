// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: keeps an active Session and tells the
// activity's status callback of its changes while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        synchronized (Session.class) {
            if (Session.getActiveSession() == null) {
                Session.setActiveSession(new Session());
            }
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    public void onDestroy() {
    }

    /** The stand-in's login screen answers the Session itself. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public AppEventsLogger getAppEventsLogger() {
        return AppEventsLogger.newLogger(activity);
    }
}
