/*
 * Owns the single IronSource demand-only SDK session that the interstitial and rewarded providers
 * share. init must run before load, because load reads the activity and timeout that init stores.
 * load marks the placement key LOADING, requests the ad, and starts a LoadWaiterThread that blocks
 * until the SDK load callbacks below move that key to READY or NO_FILL. Display callbacks instead
 * go to the listener saved by the latest show, which is one field shared by every placement.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;

import androidx.annotation.UiThread;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.PlacementStateTracker;

import java.util.concurrent.atomic.AtomicBoolean;

class IronSourceManager implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static IronSourceManager instance = new IronSourceManager();

    /**
     * getAndSet lets only the first init call through, even when two providers load at the same
     * time.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Keyed by AdKey.toKey strings. It is written by load and by the SDK load callbacks, and read
     * by waiter threads.
     */
    PlacementStateTracker stateTracker = new PlacementStateTracker();

    /**
     * Set once by init; every waiter thread uses it as its wait limit.
     */
    long loadTimeoutMillis;

    private Activity activity;

    /**
     * The last listener passed to show; every display callback goes to it.
     */
    private AdListener listener;

    private String currentInstanceId;

    public static IronSourceManager getInstance() {
        return instance;
    }

    private IronSourceManager() {}

    @UiThread
    void init(Activity activity, String appKey, long loadTimeoutSeconds) {
        if (!initialized.getAndSet(true)) {
            this.activity = activity;
            // Seconds become milliseconds, so a 30 second setting waits 30000 ms; later init calls
            // with another value change nothing.
            this.loadTimeoutMillis = loadTimeoutSeconds * 1000;
            // This object registers as both SDK listeners before initISDemandOnly, so callbacks
            // for both ad units reach it from the start.
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.initISDemandOnly(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);
        } else {
        }
    }

    @UiThread
    void load(AdKey key, AdListener listener) {
        // Consent is read through the activity saved by init, which is why init must come first.
        Pam.PrivacyConsent consent = PrivacyPrefs.getInstance(activity).getNetworkConsent(AdNetworkType.IRONSOURCE);
        // With UNKNOWN nothing is sent. Otherwise consent is true only for NON_RESTRICTED, and
        // "do_not_sell" is "true" only for RESTRICTED.
        if (consent != Pam.PrivacyConsent.UNKNOWN) {
            IronSource.setConsent(consent == Pam.PrivacyConsent.NON_RESTRICTED);
            IronSource.setMetaData("do_not_sell", String.valueOf(consent == Pam.PrivacyConsent.RESTRICTED));
        }
        // Set before the request, so a state left from an earlier load is not read as this one's.
        stateTracker.setState(key.toKey(), PlacementStateTracker.State.LOADING);
        // Ad types other than these two send no request, yet the waiter below still starts and
        // reports whatever awaitState returns.
        switch (key.adType) {
        case INTERSTITIAL:
            IronSource.loadISDemandOnlyInterstitial(key.instanceId);
            break;
        case REWARDED_VIDEO:
            IronSource.loadISDemandOnlyRewardedVideo(key.instanceId);
            break;
        }
        // Each load call starts its own waiter thread, and its result goes to the listener given
        // here, not to the show listener.
        new LoadWaiterThread(this, key, listener).start();
    }

    /**
     * Synchronized with show, so isReady and show calls on the manager run one at a time.
     */
    synchronized boolean isReady(AdKey adKey) {
        switch (adKey.adType) {
        case INTERSTITIAL:
            return IronSource.isISDemandOnlyInterstitialReady(adKey.instanceId);
        case REWARDED_VIDEO:
            return IronSource.isISDemandOnlyRewardedVideoAvailable(adKey.instanceId);
        default:
            // The providers catch this exception, so showAd returns false for an unexpected type.
            throw new IllegalStateException("no such type: " + adKey.adType);
        }
    }

    synchronized void show(AdKey key, AdListener listener) {
        // Overwrites the listener and instance id left by any earlier show.
        this.listener = listener;
        currentInstanceId = key.instanceId;
        switch (key.adType) {
        case INTERSTITIAL:
            IronSource.showISDemandOnlyInterstitial(key.instanceId);
            break;
        case REWARDED_VIDEO:
            IronSource.showISDemandOnlyRewardedVideo(key.instanceId);
            break;
        }
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        // Load results only update the tracker; the waiter thread turns them into listener calls.
        // keyFor must produce the same string as AdKey.toKey for the waiter to see this.
        stateTracker.setState(AdKey.keyFor(AdType.REWARDED_VIDEO, instanceId), PlacementStateTracker.State.READY);
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        final String message = instanceId + ": " + ironSourceError.getErrorMessage();
        // NO_FILL is recorded for every load failure, whatever the error.
        stateTracker.setState(AdKey.keyFor(AdType.REWARDED_VIDEO, instanceId), PlacementStateTracker.State.NO_FILL);
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        instanceId.equals(currentInstanceId);
        // For rewarded video, opening also counts as an impression.
        listener.onOpened();
        listener.onImpression();
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        instanceId.equals(currentInstanceId);
        listener.onClosed();
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        instanceId.equals(currentInstanceId);
        // The callback supplies only the instance id, so the Reward is built from fixed values
        // rather than SDK data.
        listener.onRewardedVideoCompleted(new Reward("", ""));
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        instanceId.equals(currentInstanceId);
        // SDK show errors pass through toAdError before they reach the listener.
        listener.onFailedToShow(toAdError(ironSourceError));
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        instanceId.equals(currentInstanceId);
        listener.onClicked();
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        stateTracker.setState(AdKey.keyFor(AdType.INTERSTITIAL, instanceId), PlacementStateTracker.State.READY);
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        stateTracker.setState(AdKey.keyFor(AdType.INTERSTITIAL, instanceId), PlacementStateTracker.State.NO_FILL);
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        instanceId.equals(currentInstanceId);
        // Interstitial openings forward onOpened only, with no impression call.
        listener.onOpened();
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        instanceId.equals(currentInstanceId);
        listener.onClosed();
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        instanceId.equals(currentInstanceId);
        listener.onFailedToShow(toAdError(ironSourceError));
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        instanceId.equals(currentInstanceId);
        listener.onClicked();
    }

    /**
     * A null error maps to INTERNAL_ERROR and any unlisted code maps to UNKNOWN; several codes
     * share one AdError, so the exact code is not passed on.
     */
    private static AdError toAdError(IronSourceError adError) {
        if (adError == null) {
            return AdError.INTERNAL_ERROR;
        }
        switch (adError.getErrorCode()) {
        case 520:
            return AdError.NETWORK_ERROR;
        case 501:
        case 505:
        case 506:
        case 508:
            return AdError.INVALID_REQUEST;
        case 502:
        case IronSourceError.ERROR_CODE_GENERIC:
            return AdError.INTERNAL_ERROR;
        case 1022:
        case 1023:
        case 1039:
            return AdError.SHOW_FAILED;
        case IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW:
            return AdError.NO_FILL;
        }
        return AdError.UNKNOWN;
    }

    static String parseInstanceId(String placement) {
        // The placement needs at least three colon-separated parts. "x:y:z" gives "z", and so does
        // "x:y:z:w"; fewer parts throw ArrayIndexOutOfBoundsException.
        String[] elements = placement.split(":");
        return elements[2];
    }

    /**
     * Pairs an ad type with an instance id. toKey gives the tracker string, while equals and
     * hashCode compare the same two fields.
     */
    static class AdKey {
        AdType adType;
        String instanceId;
        public AdKey(AdType adType, String instanceId) {
            super();
            this.adType = adType;
            this.instanceId = instanceId;
        }

        String toKey() {
            return keyFor(adType, instanceId);
        }

        static String keyFor(AdType adType, String instanceId) {
            // For a type whose short id is S and instance "7", the key is "S:7".
            return adType.getShortId() + ":" + instanceId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdKey adKey = (AdKey) o;

            if (adType != adKey.adType) return false;
            // instanceId must be non-null, since both equals and hashCode call methods on it.
            return instanceId.equals(adKey.instanceId);
        }

        @Override
        public int hashCode() {
            int result = adType.hashCode();
            result = 31 * result + instanceId.hashCode();
            return result;
        }
    }

}
