// Stand-in for the AppLovin SDK's privacy settings: keeps the user's consent and age restriction.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;
    private static boolean ageRestricted;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    /** Null until the app sets it. */
    public static Boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) {
        ageRestricted = restricted;
    }

    public static boolean isAgeRestrictedUser(Context context) {
        return ageRestricted;
    }
}
