// Stand-in for the Unity Monetization SDK's placement content: its placement, type and state.
package com.unity3d.services.monetization.placementcontent.core;

import com.unity3d.services.monetization.UnityMonetization;

/**
 * Holds a placement's id, type and state, fixed at construction.
 */
public class PlacementContent {
    protected final String placementId;
    private final String type;
    private final UnityMonetization.PlacementContentState state;

    public PlacementContent(String placementId, String type, UnityMonetization.PlacementContentState state) {
        this.placementId = placementId;
        this.type = type;
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public UnityMonetization.PlacementContentState getState() {
        return state;
    }
}
