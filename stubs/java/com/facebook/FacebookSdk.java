// Stand-in for the Facebook SDK's FacebookSdk: initialisation restores the access token that an
// earlier login saved on this device.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context;
        AccessToken.loadCurrentAccessToken();
    }

    static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
