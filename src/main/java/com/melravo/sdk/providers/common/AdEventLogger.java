/*
 * Tags analytics events for one ad instance. The constructor reduces the network and ad type to
 * their short ids, and each logEvent call puts the same five context pairs in front of the
 * caller's extras before queueing the event on the shared EventsSender.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.EventsSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdEventLogger {

    private String adInstanceId;
    private String adUnitId;
    private String networkId;
    private String adTypeId;

    public AdEventLogger(AdNetworkType adNetworkType, AdType adType, String adInstanceId, String adUnitId) {
        this.networkId = adNetworkType.getShortId();
        this.adTypeId = adType.getShortId();
        this.adInstanceId = adInstanceId;
        this.adUnitId = adUnitId;
    }

    /**
     * Keys and values alternate, and the caller's extras follow the context pairs, so
     * logEvent("OF", "re", "NO_FILL") sends twelve entries ending in "re", "NO_FILL".
     */
    public void logEvent(String eventId, Object... additionalParams) {
        List<Object> params = new ArrayList<Object>(5);
        params.addAll(Arrays.asList("c", EventsSender.EventContext.AD_NETWORK.getShortId(),
                "at", adTypeId,
                "an", networkId,
                "au", adUnitId,
                "ai", adInstanceId));
        params.addAll(Arrays.asList(additionalParams));
        EventsSender.getInstance().enqueue(new EventsSender.Event(eventId, params.toArray()));
    }
}
