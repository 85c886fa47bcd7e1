/*
 * Names the user-default keys and declares native getters and setters for string, integer and
 * boolean values, so Java code reads and writes settings held on the native side.
 */
package com.pelvotix.diamonddash;

public class CCUserDefault
{
    //--
    // User defaults keys.
    //--

    public static final String UD_RATE_APP_SHOW_CANCEL = "RATE_APP_SHOW_CANCEL";	// rate this app
    public static final String UD_FIRST_LAUNCH_COMPLETED_USER_DEFAULTS_KEY = "FirstLaunchCompleted";	// Should be moved here?
    public static final String UD_FIRST_FB_TEN_LIVES_GIVEN = "FirstFBTenLivesGiven";	// FRIEND LIVES
    public static final String UD_FORBID_FACEBOOK_PUBLISH_ACTIONS = "facebookPublishActions";
    public static final String UD_LOCAL_USERID = "LocalUserID";
    public static final String UD_GCM_IS_REGISTERED = "GCMisRegistered";
    public static final String UD_FB_APP_ID = "appID";

    //--
    // Wrappers over C++ setters/getters.
    //--

    // string
    public static native String getStringForKey(String key);
    /**
     * All accessors are static natives, so the native library must be loaded before the first call
     * or UnsatisfiedLinkError is thrown.
     */
    public static native void setStringForKey(String key, String value);

    // integer
    public static final int DEFAULT_INT_UNSET = -1;
    public static native int getIntegerForKey(String key);
    public static native void setIntegerForKey(String key, int value);

    // boolean
    public static native boolean getBooleanForKey(String key);
    public static native void setBooleanForKey(String key, boolean value);
}
