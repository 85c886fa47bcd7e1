package com.pelvotix.services.erroranalytics.tools;

import android.util.Log;

public class Tools
{
    /**
     * Logs an exception caught inside the SDK together with the place it was caught.
     *
     * @param exception The exception
     * @param location Where it was caught, e.g. "store/1"
     */
    public static void logException(Exception exception, String location)
    {
        Log.e("SDK-EA-Android", "Exception in " + location + ": " + exception, exception);
    }
}
