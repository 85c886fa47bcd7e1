package com.pelvotix.tracking;

import android.app.Activity;

/**
 * Fetches the advertising id of the device the activity runs on.
 */
public interface AdIdProvider
{
    String fetchAdId(Activity activity);
}
