package com.pelvotix.tracking;

import android.app.Activity;
import android.provider.Settings;

/**
 * Amazon Fire OS keeps the advertising id in the secure setting "advertising_id".
 */
public class FireAdIdProvider implements AdIdProvider
{
    @Override
    public String fetchAdId(Activity activity)
    {
        return Settings.Secure.getString(activity.getContentResolver(), "advertising_id");
    }
}
