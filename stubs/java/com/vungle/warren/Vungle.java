// Stand-in for the Vungle SDK (com.vungle.warren): init succeeds, placements load as Vungle.answer says (an ad
// by default; a test may choose NO_FILL, ERROR or NONE, never answering), a loaded placement plays once to its end.
// Callbacks come on the main thread.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    public enum Answer { FILL, NO_FILL, ERROR, NONE }

    public static Answer answer = Answer.FILL;
    /** What the app handed in: its app id and the consent (null until set). */
    public static String appId;
    public static Consent consent;

    private static volatile boolean initialized;
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    public static void init(String id, Context context, final InitCallback callback) {
        appId = id;
        post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        final Answer a = answer;
        if (a == Answer.NONE) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    callback.onError(placementId, new VungleException(VungleException.VUNGLE_NOT_INTIALIZED));
                } else if (a == Answer.FILL) {
                    loaded.add(placementId);
                    callback.onAdLoad(placementId);
                } else {
                    callback.onError(placementId, new VungleException(a == Answer.NO_FILL
                            ? VungleException.NO_SERVE : VungleException.AD_UNABLE_TO_PLAY));
                }
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /** settings: the play settings (the code passes none). */
    public static void playAd(final String placementId, Object settings, final PlayAdCallback callback) {
        final boolean canPlay = loaded.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!canPlay) {
                    callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, true, false);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
