/*
 * Loads one placement by trying a list of shared providers in priority order. load resets the
 * index to the first provider and asks it for an ad. WaterfallAdListener detaches from each
 * provider that fails and moves on to the next, and reports NO_FILL to the outer listener once the
 * last one fails. showAd checks impression caps and pacing, shows from the provider at the current
 * index, and records the impression if the show succeeds. Events are tagged with the placement,
 * request id and ad type. Rewarded completions substitute this placement's configured reward and
 * can also post a server callback.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Proguard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class WaterfallAdProvider implements AdNetworkAdapter, Proguard.KeepMethods {


    /**
     * The listener is given the outer listener value current when it is built. Because load builds
     * it only once, setListener should come before the first load.
     */
    class WaterfallAdListener extends DelegatingAdListenerWithEventSending {


        private Context context;
        private AdUnitInfo adUnit;

        WaterfallAdListener(final Context context) {
            super(WaterfallAdProvider.this.listener, "WaterfallAdProvider", WaterfallAdProvider.this.placementName,
                    new HashMap<String, Object>() {{
                        put("c", EventsSender.EventContext.SHARED_AD_UNIT.getShortId());
                        put("r", requestId);

                    }});

            this.context = context;
        }

        /**
         * toInsert goes first; for example merge(["x","1"], "pn","p") gives ["pn","p","x","1"].
         */
        private String[] merge(String[] source, String... toInsert) {
            List<String> target = new ArrayList<String>(source.length + toInsert.length);
            target.addAll(Arrays.asList(toInsert));
            target.addAll(Arrays.asList(source));
            return target.toArray(new String[0]);
        }

        @Override
        public void onFailedToLoad(AdError e) {
            getCurrentSharedAdProvider().removeHolder(placementName);
            if (currentIndex == providers.size() - 1) {
                String message = placementName + " Exhausted all providers or providers no ad found.";
                super.onFailedToLoad(AdError.NO_FILL);
            } else {
                String message = placementName + " Failed. error: " + e.name() + " trying to load next";
                currentIndex++;
                loadNextInternal(context);
            }
        }

        @Override
        public void onRewardedVideoCompleted(Reward reward) {
            // The reward reported by the network is ignored and this placement's configured reward
            // is used instead, for both the server callback and the delegate.
            Reward rewardOverride = WaterfallAdProvider.this.reward;
            if (serverCallbackEnabled) {
                RewardCallbackTask.RewardCallbackData rewardCallbackData =
                        new RewardCallbackTask.RewardCallbackData(context, rewardOverride, getCurrentSharedAdProvider().getAdUnitInfo().network, placementName);
                RewardCallbackTask.sendRewardCallback(rewardCallbackData);
            }
            super.onRewardedVideoCompleted(rewardOverride);
        }


        @Override
        protected void sendEvent(String event, String... params) {
            // these are specific to waterfalled ad unit
            String[] p = merge(params, "pn", placementName, "r", requestId, "at", adType.getShortId(),
                    "an", adUnit.network.getShortId(), "au", adUnit.unitId, "ai", adUnit.appId);
            super.sendEvent(event, p);
        }

        public void setCurrentAdUnitInfo(AdUnitInfo adUnit) {
            this.adUnit = adUnit;
        }
    }

    /**
     * List order is waterfall priority.
     */
    private List<SharedAdProvider> providers;
    /**
     * This index changes only in load, which resets it to 0, and in onFailedToLoad, which advances
     * it by one.
     */
    private int currentIndex = 0;
    private WaterfallAdListener waterfallListener;
    private AdListener listener;

    private ServingParams servingParams;
    private Reward reward;
    private boolean serverCallbackEnabled;
    private final String placementName;
    private AdType adType;
    private final String requestId;

    @NonNull
    private SharedAdProvider getCurrentSharedAdProvider() {
        return providers.get(currentIndex);
    }

    private boolean isEmptyWaterfall() {
        return providers.isEmpty();
    }

    /**
     * The array's entries are copied into a new list, so later changes to the caller's array do
     * not alter the waterfall.
     */
    WaterfallAdProvider(String placementName, @NonNull SharedAdProvider[] providersArray, AdType adType, @Nullable Reward reward, boolean serverCallbackEnabled, ServingParams servingParams, String requestId) {

        this.placementName = placementName;
        this.providers = new ArrayList<SharedAdProvider>(providersArray.length);
        Collections.addAll(this.providers, providersArray);
        this.reward = reward;
        this.serverCallbackEnabled = serverCallbackEnabled;
        this.servingParams = servingParams;
        this.adType = adType;
        this.requestId = requestId;
    }

    /**
     * The ad unit is set on the listener before the holder is added and the load starts, so events
     * and failures are attributed to this provider. The holder is registered under the placement
     * name before load so that callbacks reach waterfallListener.
     */
    private void loadNextInternal(Context context) {
        SharedAdProvider providerToLoad = getCurrentSharedAdProvider();


        String message = placementName + " trying: " + getCurrentSharedAdProvider().getAdapterName();
        waterfallListener.setCurrentAdUnitInfo(providerToLoad.getAdUnitInfo());
        providerToLoad.addHolder(placementName, waterfallListener);
        providerToLoad.load(context, placementName);
    }

    /**
     * Joins adapter names as, for example, "A, B". With an empty list the trailing delete throws
     * and "ERROR" is returned; load calls this only after its empty check.
     */
    private String providersToString() {
        try {
            StringBuilder sb = new StringBuilder();
            for (SharedAdProvider provider : providers) {
                sb.append(provider.getAdapterName());
                sb.append(", ");
            }
            sb.delete(sb.length() - 2, sb.length());
            return sb.toString();
        } catch (Exception e) {
            CrashReporter.getInstance().recordException(e);
            return "ERROR";
        }
    }

    /**
     * The base key/value pairs come first, then the caller's pairs. The capacity of 5 is only an
     * initial size.
     */
    private void sendEvent(String event, Object... params) {
        List<Object> eventParams = new ArrayList<Object>(5);
        eventParams.addAll(Arrays.asList("c", EventsSender.EventContext.SHARED_AD_UNIT.getShortId(), "pn", placementName, "r", requestId, "at", adType.getShortId()));
        eventParams.addAll(Arrays.asList(params));
        EventsSender.getInstance().enqueue(new EventsSender.Event(event, eventParams.toArray(new Object[0])));
    }

    @Override
    public void destroy() {
        // Only the provider at the current index is detached, since it is the one this placement
        // last registered with.
        if (isEmptyWaterfall()) {
            return;
        }
        getCurrentSharedAdProvider().removeHolder(placementName);
    }

    public AdType getAdType() {
        return adType;
    }

    Reward getReward() {
        return reward;
    }

    @Override
    public void load(Context context) {
        // The event is sent even when the waterfall is empty.
        sendEvent("LC");
        if (isEmptyWaterfall()) {
            String message = placementName + " Called with empty providers - returning ADS_DISABLED";
            if (listener != null) {
                listener.onFailedToLoad(AdError.DISABLED);
            }
            sendEvent("OF", "re", AdError.DISABLED.name());
            return;
        }

        // Detaching from the provider the previous load ended on, before resetting the index,
        // avoids leaving a stale holder there.
        getCurrentSharedAdProvider().removeHolder(placementName);
        currentIndex = 0;

        String message = placementName + " with: " + providersToString();

        // The listener, and the context it captures, are created on the first load and reused for
        // all later fallbacks and reward callbacks.
        if (waterfallListener == null) {
            waterfallListener = new WaterfallAdListener(context);
        }

        loadNextInternal(context);
    }

    @Override
    public void setListener(com.melravo.sdk.mediation.AdListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean showAd(Context context) {
        sendEvent("SC");
        if (isEmptyWaterfall()) {
            return false;
        }

        ImpressionHistory impressionHistory = ImpressionHistory.getInstance(context);
        // The cap and pacing check uses this placement's serving parameters and its impression
        // history.
        if (!impressionHistory.canShowAd(servingParams, placementName)) {
            String message = placementName + " Not showing ad - over cap/pace.";
            return false;
        }

        // Shows from the provider at the current index, which is the last one tried; an impression
        // is recorded only if the show succeeds.
        boolean result = getCurrentSharedAdProvider().show(context, placementName);
        if (result)
            impressionHistory.recordShow(placementName);
        return result;
    }


}
