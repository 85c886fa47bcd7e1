// Stand-in for the Unity Monetization SDK: once initialised it reports each of the game's placements
// (UnityMonetization.placements, named by the run) as UnityMonetization.answer says: ready by default;
// a test may choose NO_FILL, ERROR (a services error) or NONE (never answers).
package com.unity3d.services.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UnityMonetization {
    public enum PlacementContentState { READY, WAITING, NO_FILL, NOT_AVAILABLE, DISABLED }

    public enum Answer { FILL, NO_FILL, ERROR, NONE }

    public static Answer answer = Answer.FILL;
    /** The placements set up for the game. */
    public static final Set<String> placements = new LinkedHashSet<>();
    public static String gameId;
    public static boolean testMode;

    private static IUnityMonetizationListener listener;
    private static final Map<String, PlacementContent> contents = new ConcurrentHashMap<>();

    public static void initialize(Activity activity, String id, IUnityMonetizationListener monetizationListener, boolean test) {
        gameId = id;
        testMode = test;
        listener = monetizationListener;
        post(new Runnable() {
            @Override
            public void run() {
                // Placements come from the static set, not from the game's setup on Unity's
                // servers, and all of them are reported together in one main-thread task.
                for (String placementId : placements) {
                    refill(placementId);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        PlacementContent content = contents.get(placementId);
        return content != null && content.getState() == PlacementContentState.READY;
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return contents.get(placementId);
    }

    /** Fetches the placement's next ad and reports its state. */
    public static void refill(String placementId) {
        if (answer == Answer.NONE) return;
        if (answer == Answer.ERROR) {
            listener.onUnityServicesError(UnityServices.UnityServicesError.INIT_SANITY_CHECK_FAIL, "Services error");
            return;
        }
        PlacementContent previous = contents.get(placementId);
        PlacementContentState state = answer == Answer.FILL ? PlacementContentState.READY : PlacementContentState.NO_FILL;
        // Each refill gives a fresh show-ad content, whatever the placement is; the SDK can also
        // hand back other kinds, such as promo content.
        PlacementContent content = new ShowAdPlacementContent(placementId, state);
        contents.put(placementId, content);
        if (state == PlacementContentState.READY) {
            listener.onPlacementContentReady(placementId, content);
        } else {
            listener.onPlacementContentStateChange(placementId, content,
                    previous == null ? PlacementContentState.WAITING : previous.getState(), state);
        }
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
