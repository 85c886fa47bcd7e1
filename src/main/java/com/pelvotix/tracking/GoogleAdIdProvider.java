/*
 * Asks Google Play services' AdvertisingIdClient for the activity's advertising info and returns
 * its id string.
 */
package com.pelvotix.tracking;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertising id from Google Play services.
 */
public class GoogleAdIdProvider implements AdIdProvider
{
    @Override
    public String fetchAdId(Activity activity)
    {
        return AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
    }
}
