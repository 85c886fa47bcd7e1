// Stand-in for the Unity Monetization SDK's ad content: showing a ready ad starts and completes it, then the
// placement waits for its next ad.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    public ShowAdPlacementContent(String placementId, UnityMonetization.PlacementContentState state) {
        super(placementId, "SHOW_AD", state);
    }

    public void show(Activity activity, final IShowAdListener listener) {
        final boolean ready = getState() == UnityMonetization.PlacementContentState.READY;
        UnityMonetization.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onAdFinished(placementId, UnityAds.FinishState.ERROR);
                    return;
                }
                listener.onAdStarted(placementId);
                listener.onAdFinished(placementId, UnityAds.FinishState.COMPLETED);
                UnityMonetization.refill(placementId);
            }
        });
    }
}
