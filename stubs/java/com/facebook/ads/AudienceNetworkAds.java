// Stand-in for the Facebook Audience Network SDK: initialisation, and how the stand-in's ads answer loads.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    /** How loads are answered: an ad by default; a test may choose NO_FILL, ERROR or NONE (never answers). */
    public enum Answer { FILL, NO_FILL, ERROR, NONE }

    public static Answer answer = Answer.FILL;
    public static boolean initialized;

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            initialized = true;
            if (listener != null) {
                final InitListener l = listener;
                post(new Runnable() {
                    @Override
                    public void run() {
                        l.onInitialized(new InitResult(true, "initialized"));
                    }
                });
            }
        }
    }

    /** Answers the load of an ad on the main thread; runs loaded when it fills. */
    static void answerLoad(final Ad ad, final AdListener listener, final Runnable loaded) {
        final Answer a = answer;
        if (a == Answer.NONE) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (a == Answer.FILL) {
                    loaded.run();
                    listener.onAdLoaded(ad);
                } else if (a == Answer.NO_FILL) {
                    listener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                } else {
                    listener.onError(ad, new AdError(AdError.INTERNAL_ERROR_CODE, "Internal error"));
                }
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
