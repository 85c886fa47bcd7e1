/*
 * Routes full-screen ad loading and showing by placement, where a placement is a name plus an ad
 * type. Each ad's callbacks are fanned out to every registered listener. loadAd creates one
 * FullScreenAd per placement on first use and attaches a listener that forwards every callback to
 * the matching notify method. The show methods look the ad up and report a failed show when it is
 * missing, loading or not ready. Open, close, completion and show-failure events also reach an
 * optional VideoAdsSession, and all state is static and shared process-wide.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.infra_video_ads.VideoAdsSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class AdsManager {
    /**
     * Serves as the map key for ads and states. equals and hashCode use both name and type, so the
     * same name as a rewarded video and as an interstitial counts as two separate ads.
     */
    public static class Placement implements Proguard.Keep {
        String placementName;
        AdType adType;

        Placement(String placementName, AdType adType) {
            this.placementName = placementName;
            this.adType = adType;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Placement placement = (Placement) o;

            if (placementName != null ? !placementName.equals(placement.placementName) : placement.placementName != null) {
                return false;
            }
            return adType == placement.adType;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination. Null fields hash as 0, matching how equals
            // treats nulls.
            int result = placementName != null ? placementName.hashCode() : 0;
            result = 31 * result + (adType != null ? adType.hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "Placement{" +
                    "placementName='" + placementName + '\'' +
                    ", adType=" + adType +
                    '}';
        }
    }

    /**
     * Holds one FullScreenAd per placement. Entries are added in loadAd and are never removed in
     * this class.
     */
    private static Map<Placement, FullScreenAd> loadedAds = new HashMap<>(2);
    /**
     * Copy-on-write lets a listener be added while a notification loop is iterating over the list.
     */
    private static List<AdsListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Records the last known availability per placement, so setAdState can notify only on changes.
     */
    private static Map<Placement, AdState> adStates = new HashMap<>(2);
    /**
     * Optional: every use is null-checked, so setting null turns off session reporting.
     */
    private static VideoAdsSession videoAdsSession;

    static void addListener(@NonNull AdsListener adsListener) {
        listeners.add(adsListener);
    }

    static void setVideoAdsSession(@Nullable VideoAdsSession videoAdsSession) {
        AdsManager.videoAdsSession = videoAdsSession;
    }

    private static void checkPlacementKey(AdsManager.Placement placement) {
        AdType adType = placement.adType;
        adType = adType == AdType.INTERSTITIAL ? AdType.REWARDED_VIDEO : AdType.INTERSTITIAL;
        AdsManager.Placement keyForSearchInTheMap = new AdsManager.Placement(placement.placementName, adType);
        if (loadedAds.containsKey(keyForSearchInTheMap)) {

        }
    }

    static void loadRewardedVideo(@NonNull Activity activity, @NonNull String placementName, boolean isPreload) {
        loadAd(activity, new Placement(placementName, AdType.REWARDED_VIDEO), isPreload);
    }

    static void loadInterstitial(@NonNull Activity activity, @NonNull String placementName, boolean isPreload) {
        loadAd(activity, new Placement(placementName, AdType.INTERSTITIAL), isPreload);
    }

    static void showRewardedVideo(@NonNull String placementName) {
        Placement placement = new Placement(placementName, AdType.REWARDED_VIDEO);
        // A false result from tryShowAd becomes an INVALID_REQUEST failure, which also reaches the
        // video session as a show error.
        if (!tryShowAd(placement)) {
            notifyFailedToShow(placement, AdError.INVALID_REQUEST);
        }
    }

    static void showInterstitial(@NonNull String placementName) {
        Placement placement = new Placement(placementName, AdType.INTERSTITIAL);
        if (!tryShowAd(placement)) {
            notifyFailedToShow(placement, AdError.INVALID_REQUEST);
        }
    }

    /**
     * Returns false for a placement that was never loaded; otherwise the ad's own readiness
     * decides.
     */
    static boolean isReady(@NonNull AdType adType, @NonNull String placementName) {
        Placement placement = new Placement(placementName, adType);
        FullScreenAd ad = loadedAds.get(placement);
        if (ad == null) return false;
        return ad.isReady();
    }


    /**
     * Checks run in a fixed order: unknown, still loading, then ready. Loading is tested first, so
     * an ad reporting both loading and ready is not shown.
     */
    private static boolean tryShowAd(@NonNull Placement placement) {
        FullScreenAd ad = loadedAds.get(placement);
        if (ad == null) {
            Logger.logError("called, but unknown ad: " + placement.placementName);
            return false;
        } else if (ad.isLoading()) {
            Logger.logError("called but still loading: " + placement.placementName);
            return false;
        } else if (ad.isReady()) {
            ad.showAd();
            return true;
        } else {
            Logger.logError("called but not ready: " + placement.placementName);
            return false;
        }
    }

    private static void notifyLoaded(Placement placement, String networkName) {
        placement.toString();
        // The state is set first, so listeners get onStateChanged (if the state changed) before
        // onLoaded.
        setAdState(placement, AdState.AVAILABLE);
        for (AdsListener listener : listeners) {
            listener.onLoaded(placement.placementName, placement.adType, networkName);
        }
    }

    /**
     * A failed load leaves the stored state unchanged, so a placement that was AVAILABLE stays
     * AVAILABLE.
     */
    private static void notifyFailedToLoad(Placement placement, AdError error) {
        placement.toString();
        for (AdsListener listener : listeners) {
            listener.onFailedToLoad(placement.placementName, placement.adType, error);
        }
    }

    private static void notifyFailedToShow(Placement placement, AdError error) {
        placement.toString();
        if (videoAdsSession != null)
            videoAdsSession.notifyShowError(placement.placementName);
        for (AdsListener listener : listeners) {
            listener.onFailedToShow(placement.placementName, placement.adType, error);
        }
    }

    private static void notifyImpression(Placement placement) {
        placement.toString();
        for (AdsListener listener : listeners) {
            listener.onImpression(placement.placementName, placement.adType);
        }
    }

    private static void notifyClosed(Placement placement) {
        placement.toString();
        if (videoAdsSession != null)
            videoAdsSession.notifyShowCancelled(placement.placementName);
        for (AdsListener listener : listeners) {
            listener.onClosed(placement.placementName, placement.adType);
        }
    }

    private static void notifyRewardedVideoCompleted(Placement placement, Reward reward) {
        placement.toString();
        if (videoAdsSession != null)
            videoAdsSession.notifyShowComplete(placement.placementName);
        for (AdsListener listener : listeners) {
            listener.onRewardedVideoCompleted(placement.placementName, reward);
        }
    }

    private static void notifyNoLongerAvailable(Placement placement) {
        placement.toString();
        // Only updates the state. Listeners hear of this only through onStateChanged, and only if
        // the state was not already UNAVAILABLE.
        setAdState(placement, AdState.UNAVAILABLE);
    }

    private static void notifyClicked(Placement placement) {
        placement.toString();
        for (AdsListener listener : listeners) {
            listener.onClicked(placement.placementName, placement.adType);
        }
    }

    private static void notifyOpened(Placement placement) {
        placement.toString();
        if (videoAdsSession != null)
            videoAdsSession.show(placement.placementName);
        for (AdsListener listener : listeners) {
            listener.onOpened(placement.placementName, placement.adType);
        }
    }

    private static void loadAd(@NonNull Activity activity, @NonNull Placement placement, boolean isPreload) {
        checkPlacementKey(placement);

        FullScreenAd ad = loadedAds.get(placement);
        // Later loads reuse the existing ad and its listener, and the activity passed to them is
        // not used. The listener captures this placement, so its callbacks report under the right
        // key.
        if (ad == null) {
            ad = new FullScreenAd(activity, placement.placementName, placement.adType);
            loadedAds.put(placement, ad);
            ad.setListener(new AdListener() {
                @Override
                public void onLoaded(String networkName) {
                    notifyLoaded(placement, networkName);
                }

                @Override
                public void onFailedToLoad(AdError adError) {
                    notifyFailedToLoad(placement, adError);
                }

                @Override
                public void onFailedToShow(AdError adError) {
                    notifyFailedToShow(placement, adError);
                }

                @Override
                public void onImpression() {
                    notifyImpression(placement);
                }

                @Override
                public void onClosed() {
                    notifyClosed(placement);
                }

                @Override
                public void onNoLongerAvailable() {
                    notifyNoLongerAvailable(placement);
                }

                @Override
                public void onClicked() {
                    notifyClicked(placement);
                }

                @Override
                public void onOpened() {
                    notifyOpened(placement);
                }

                @Override
                public void onRewardedVideoCompleted(Reward reward) {
                    notifyRewardedVideoCompleted(placement, reward);
                }
            });
        }
        // Runs for both new and existing ads, with isPreload passed through unchanged.
        ad.loadAd(isPreload);
    }

    private static void setAdState(Placement placement, AdState adState) {
        // put returns the previous value, or null on the first call, so the first state for a
        // placement always notifies. For example, AVAILABLE set twice notifies once.
        AdState currentState = adStates.put(placement, adState);
        if (currentState != adState) {
            for (AdsListener listener : listeners) {
                listener.onStateChanged(placement.placementName, placement.adType, adState);
            }
        }
    }
}
