/*
 * Static helpers that read the app's identity from the Android context: the secure Android id, the
 * package name, and the version code and name. The version code and name come from one package
 * lookup that yields null when the package can't be found. The class also posts work to the main
 * looper and tells whether an activity is finishing or already destroyed.
 */
package com.melravo.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class AndroidUtils {
    /**
     * Always posts, also from the main thread, so the caller finishes its own step before the
     * runnable runs.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static boolean isActivityFinished(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Looks up this app's own package with flags 0. A NameNotFoundException becomes null, which
     * getVersionCode maps to 0 and getVersionName passes on as null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
