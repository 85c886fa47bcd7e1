/*
 * A null-safe pass-through AdListener: each of the nine callbacks goes to the wrapped listener
 * unchanged, and when there is no delegate the call is dropped.
 */
package com.melravo.sdk.mediation;

/**
 * Forwards every callback to the delegate, if there is one. The name and placement only label
 * it.
 */
public class DelegatingAdListener implements AdListener {
    /**
     * May be null; every callback checks it before forwarding, so a wrapper without a target is
     * valid.
     */
    private final AdListener delegate;
    private final String name;
    private final String placement;

    /**
     * Package-private, so only code in the mediation package creates these wrappers.
     */
    DelegatingAdListener(AdListener delegate, String name, String placement) {
        this.delegate = delegate;
        this.name = name;
        this.placement = placement;
    }

    @Override
    public void onLoaded(String networkName) {
        if (delegate != null) delegate.onLoaded(networkName);
    }

    @Override
    public void onFailedToLoad(AdError error) {
        if (delegate != null) delegate.onFailedToLoad(error);
    }

    @Override
    public void onFailedToShow(AdError error) {
        if (delegate != null) delegate.onFailedToShow(error);
    }

    @Override
    public void onImpression() {
        if (delegate != null) delegate.onImpression();
    }

    @Override
    public void onClosed() {
        if (delegate != null) delegate.onClosed();
    }

    @Override
    public void onNoLongerAvailable() {
        if (delegate != null) delegate.onNoLongerAvailable();
    }

    @Override
    public void onClicked() {
        if (delegate != null) delegate.onClicked();
    }

    @Override
    public void onOpened() {
        if (delegate != null) delegate.onOpened();
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        if (delegate != null) delegate.onRewardedVideoCompleted(reward);
    }

    @Override
    public String toString() {
        // Labels the wrapper when printed, e.g. name "Banner" and placement "main" give
        // "Banner(main)".
        return name + "(" + placement + ")";
    }
}
