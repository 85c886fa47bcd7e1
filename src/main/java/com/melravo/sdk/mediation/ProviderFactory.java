/*
 * Keeps one SharedAdProvider per ad unit and builds the network adapter behind it.
 * getSharedProvider returns the cached provider for an AdUnitInfo, or creates one through
 * createAdProvider and caches it. removeSharedProvider evicts an entry so the next request builds
 * a new one. Both operations hold the same lock around the map. createAdProvider picks an adapter
 * from the unit's network and the ad type, and falls back to NoOpAdProvider when no adapter
 * matches or construction throws.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.melravo.sdk.applovin.AppLovinInterstitial;
import com.melravo.sdk.applovin.AppLovinRewardedVideo;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.providers.admob.AdmobInterstitialProvider;
import com.melravo.sdk.providers.admob.AdmobRewardedVideoProvider;
import com.melravo.sdk.providers.facebook.FacebookInterstitialProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.ironsource.IronSourceInterstitialProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;

import java.util.HashMap;
import java.util.Map;

public class ProviderFactory {

    /**
     * Entries are keyed by AdUnitInfo, so a lookup depends on its equals and hashCode. The map is
     * a plain HashMap and is touched only while holding lock.
     */
    private static Map<AdUnitInfo, SharedAdProvider> sharedProviders =
            new HashMap<AdUnitInfo, SharedAdProvider>();

    private static final Object lock = new Object();


    /**
     * The lookup and the insert happen under one lock, so concurrent callers for the same unit
     * share a single instance. adType and mediationSettings matter only when the provider is first
     * created; a later call with a different ad type still gets the cached provider.
     */
    static SharedAdProvider getSharedProvider(Activity activity, AdUnitInfo adUnitInfo, AdType adType, AppMediationSettings mediationSettings) {
        synchronized (lock) {
            SharedAdProvider provider = sharedProviders.get(adUnitInfo);
            if (provider == null) {
                String message = "Creating " + adUnitInfo;
                // The network adapter is constructed while the lock is held, so a slow constructor
                // delays every other lookup.
                provider = new SharedAdProvider(mediationSettings, adUnitInfo,
                        createAdProvider(activity, adType, adUnitInfo, mediationSettings));
                sharedProviders.put(adUnitInfo, provider);
            }
            return provider;
        }
    }

    /**
     * HashMap.remove deletes whatever is mapped to that ad unit, even if it is not this same
     * provider instance.
     */
    static void removeSharedProvider(SharedAdProvider adProvider) {
        synchronized (lock) {
            sharedProviders.remove(adProvider.getAdUnitInfo());
        }
    }

    /**
     * Returns an adapter for the unit's network and ad type, or a NoOpAdProvider that reports
     * NOT_CONFIGURED when it loads.
     */
    static AdNetworkAdapter createAdProvider(Activity activity, AdType adType, AdUnitInfo adUnit, AppMediationSettings mediationSettings) {
        try {
            switch (adUnit.network) {
                // These two network values share one pair of adapters, and the network value is
                // passed in so the adapter can tell them apart.
                case ADMOB:
                case GAM:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new AdmobRewardedVideoProvider(activity, adUnit.network, adUnit.appId, adUnit.unitId, mediationSettings);
                        case INTERSTITIAL:
                            return new AdmobInterstitialProvider(activity, adUnit.network, adUnit.appId, adUnit.unitId, mediationSettings);
                    }
                    // An ad type with no case here breaks out to the NoOp fallback.
                    break;

                case FAN:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new FacebookRewardedVideoProvider(activity, adUnit.appId, adUnit.unitId, mediationSettings);
                        case INTERSTITIAL:
                            return new FacebookInterstitialProvider(activity, adUnit.appId, adUnit.unitId, mediationSettings);
                    }
                    break;

                case UNITY:
                    // This network uses one full-screen adapter that receives the ad type itself.
                    return new UnityFullScreenAdProvider(activity, adUnit.appId, adUnit.unitId, adType, mediationSettings);

                case VUNGLE:
                    return new VungleFullScreenAdProvider(activity, adUnit.appId, adUnit.unitId, adType, mediationSettings);

                case APPLOVIN:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new AppLovinRewardedVideo(activity, adUnit.appId, adUnit.unitId, mediationSettings);
                        case INTERSTITIAL:
                            return new AppLovinInterstitial(activity, adUnit.appId, adUnit.unitId, mediationSettings);
                    }
                case IRONSOURCE:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new IronSourceRewardedVideoProvider(activity, adUnit.appId, adUnit.unitId, mediationSettings);
                        case INTERSTITIAL:
                            return new IronSourceInterstitialProvider(activity, adUnit.appId, adUnit.unitId, mediationSettings);
                    }
                break;
            }
        } catch (Throwable t ) {
            Logger.logError("No provider for: " + adUnit, t);
        }
        // Reached after any break out of the switch or after a caught failure.
        return new NoOpAdProvider();
    }
}
