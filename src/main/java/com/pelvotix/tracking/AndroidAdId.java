/*
 * Fetches the device advertising id once per process, through a provider chosen by device type,
 * and sends it to a Unity game object as a message.
 */
package com.pelvotix.tracking;

import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidAdId
{
    /**
     * Starts empty and holds the provider's last result.
     */
    private static String adId = "";
    private static AdIdProvider provider = null;

    public static void fetchAdId(String gameObjectNameReceiver) {
        boolean kindleFire = DetectKindleFire();
        Log.i("AndroidAdId", "AndroidAdIdProvider: " + (kindleFire ? "Fire" : "Google"));

        // The provider is assigned before the fetch, so later calls never fetch again, even when
        // this attempt threw or named another receiver.
        if (provider == null) {
            provider = kindleFire ? new FireAdIdProvider() : new GoogleAdIdProvider();
            try {
                adId = provider.fetchAdId(UnityPlayer.currentActivity);
                // Sends to the receiver's OnReceivedAndroidAdId method only when both the receiver
                // name and the id are non-null.
                if (gameObjectNameReceiver != null && adId != null)
                    UnityPlayer.UnitySendMessage(gameObjectNameReceiver, "OnReceivedAndroidAdId", adId);
            }
            catch (Exception ex){
                Log.e("AndroidAdId", ex.toString());
            }
        }
    }

    /**
     * Reports a Fire device by manufacturer or model name, and also reports one whenever the
     * Google advertising id client class is absent. Either case selects FireAdIdProvider.
     */
    private static boolean DetectKindleFire() {
        // Check manufacturer
        if (Build.MANUFACTURER.equals("Amazon") || Build.MODEL.startsWith("KF") || Build.MODEL.equals("Kindle Fire"))
            return true;

        // Look for play services reference
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            return true;
        }

        return false;
    }
}
