/*
 * Adds event reporting to the listener chain. Each event carries the fixed extra parameters given
 * at construction plus the per-callback key-value pairs. Events go onto the shared EventsSender's
 * queue rather than being sent within the callback.
 */
package com.melravo.sdk.mediation;

import java.util.Map;

/**
 * Forwards each callback to the delegate first, then queues an event named by a short
 * code.
 */
public class DelegatingAdListenerWithEventSending extends DelegatingAdListener {
    /**
     * Attached to every event this listener sends.
     */
    private Map<String, Object> extraParams;

    DelegatingAdListenerWithEventSending(AdListener delegate, String name, String placement, Map<String, Object> extraParams) {
        super(delegate, name, placement);
        this.extraParams = extraParams;
    }

    @Override
    public void onClicked() {
        super.onClicked();
        sendEvent("OIC");
    }

    @Override
    public void onClosed() {
        super.onClosed();
        sendEvent("OC");
    }

    @Override
    public void onFailedToLoad(AdError error) {
        super.onFailedToLoad(error);
        // The error's enum name goes under key "re"; for example, INVALID_REQUEST gives
        // "re"="INVALID_REQUEST".
        sendEvent("OF", "re", error.name());
    }

    @Override
    public void onFailedToShow(AdError error) {
        super.onFailedToShow(error);
        sendEvent("OFS", "re", error.name());
    }

    @Override
    public void onImpression() {
        super.onImpression();
        sendEvent("OI");
    }

    @Override
    public void onLoaded(String networkName) {
        super.onLoaded(networkName);
        sendEvent("OL");
    }

    @Override
    public void onOpened() {
        super.onOpened();
        sendEvent("OO");
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        super.onRewardedVideoCompleted(reward);
        // The reward's name and amount go under "rn" and "ra". Because extraKeyVals is String
        // varargs, getAmount must return a String here.
        sendEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());
    }

    /**
     * extraKeyVals alternate key, value, key, value, and the Event constructor pairs them.
     */
    protected void sendEvent(String eventName, String... extraKeyVals) {
        EventsSender.Event event = new EventsSender.Event(eventName, extraParams, extraKeyVals);
        EventsSender.getInstance().enqueue(event);
    }

}
