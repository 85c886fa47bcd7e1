/*
 * Reports the device's connectivity through Android's ConnectivityManager. Every public query
 * fetches the active network afresh, so the results are never cached.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * The mobile check runs before the Wi-Fi check. "unknown" covers any other transport as well
     * as having no active or connected network. Each check queries the system again.
     */
    static String getConnectionType(Context context) {
        if (isMobileConnected(context))
            return "mobile";
        else if (isWifiConnected(context))
            return "wifi";
        else return "unknown";
    }

    private static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True for any connected active network, whatever its transport type.
     */
    static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }
}
