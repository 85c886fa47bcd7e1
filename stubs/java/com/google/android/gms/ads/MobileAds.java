// Stand-in for the Google Mobile Ads SDK: initialisation, and how the stand-in's ads answer loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    /** How loads are answered: an ad by default; a test may choose NO_FILL, ERROR or NONE (never answers). */
    public enum Answer { FILL, NO_FILL, ERROR, NONE }

    public static Answer answer = Answer.FILL;
    /** The request of the last load, for a test to read. */
    public static AdRequest lastRequest;
    public static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    /** Answers a load on the main thread, as the SDK does: true for an ad, else the error code. */
    public static void answerLoad(AdRequest request, final Runnable loaded, final ErrorCallback failed) {
        lastRequest = request;
        final Answer a = answer;
        if (a == Answer.NONE) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (a == Answer.FILL) loaded.run();
                else failed.onError(a == Answer.NO_FILL ? AdRequest.ERROR_CODE_NO_FILL : AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        });
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public interface ErrorCallback {
        void onError(int errorCode);
    }
}
