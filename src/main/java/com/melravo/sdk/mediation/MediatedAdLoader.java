/*
 * Implements AdNetworkAdapter for one placement by building a new waterfall provider on each load.
 * load destroys the previous provider and collects targeting params, and loadInBackground rejects
 * overlapping loads through an atomic flag and fails fast when offline. ProviderLoadTask then
 * fetches instructions and resolves a WaterfallAdProvider on a single-thread executor. Back on the
 * main thread it starts that waterfall with a listener that clears the flag and, on success, makes
 * the waterfall the provider that showAd uses. After failures, a backoff shared by all loaders
 * suppresses instruction fetches until it allows another attempt, and it is reset when a provider
 * resolves.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.melravo.sdk.common.Backoff;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.common.TimeUtil;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a single provider and downloads mediation instructions and re-create a provider. Uses
 * {@link ProviderResolver} to resolve current properties against rules to return the first match.
 * <p>
 * It utilize the methods already existing on {@link AdNetworkAdapter} but logic is a bit different:
 * <p>
 * {@link #load(Context)} gets instructions in the background, and then
 * starts an asynch load on a provider which was retrived by the call to
 * {@link ProviderResolver#createProvider(Activity, String, MediationParams.ParamMap, boolean, AdType, AppMediationSettings, String)}
 */
class MediatedAdLoader implements AdNetworkAdapter, Proguard.KeepMethods {
    /**
     * Static, so one placement's failures delay instruction fetches for every loader in the
     * process.
     */
    private static Backoff backoff = new Backoff(5, 1800);
    private final AdType adType;
    /**
     * Serializes this loader's load tasks; destroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private AtomicBoolean loading = new AtomicBoolean();
    private AdListener listener;
    /**
     * Assigned only in the waterfall's onLoaded, so showAd never uses a waterfall that is still
     * loading.
     */
    private WaterfallAdProvider provider;
    private String placementName;
    private String requestId;
    private String loadedProviderName;
    private Activity activity;

    MediatedAdLoader(Activity activity, String placementName, AdType adType) {
        this.activity = activity;
        this.placementName = placementName;
        this.adType = adType;
    }

    private void loadInBackground(MediationParams.ParamMap params, AdType adType) {
        // Allows one load at a time per loader. The flag is cleared when the waterfall reports
        // loaded or failed, when there is no connection, or when resolving returns no provider.
        if (loading.getAndSet(true)) {
            Logger.logWarning("called but already loading, ignoring. placementName: " + placementName);
            return;
        }
        // The flag is cleared before the listener is notified, so the listener may call load again
        // at once.
        if (!NetworkUtils.isConnected(activity)) {
            loading.set(false);
            if (listener != null) listener.onFailedToLoad(AdError.NETWORK_ERROR);
            return;
        }

        // The requestId is captured when the load starts, and the task runs on this loader's own
        // executor rather than the shared AsyncTask pool.
        new ProviderLoadTask().executeOnExecutor(executor, params, adType, requestId);
    }

    private void logNotShowDebugMessage() {
        StringBuilder debugMessage = new StringBuilder();
        debugMessage.append("Not showing ad: ");
        if (provider == null) {
            debugMessage.append("provider is null.");
        } else {
            debugMessage.append("provider is loading? " + loading.get());
        }
        Logger.logError(debugMessage.toString());
    }

    /**
     * Backoff refusals and resolution failures both reach the listener as INTERNAL_ERROR.
     */
    private void onFailedToResolveProvider() {
        if (listener != null) {
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        }
    }

    @Override
    public void destroy() {
        if (provider != null)
            provider.destroy();
        executor.shutdown();
    }

    AdNetworkAdapter getAdProvider() {
        return provider;
    }

    public AdType getAdType() {
        return adType;
    }

    String getLoadedProviderName() {
        return loadedProviderName;
    }

    @Override
    public void load(Context context) {
        // The previous provider is dropped before the new load, so showAd returns false until the
        // new waterfall reports loaded.
        if (provider != null) {
            provider.destroy();
            provider = null;
        }
        // Params are rebuilt on each load, so time-based and random values change between loads.
        loadInBackground(MediationParams.buildParams(context), adType);
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public boolean showAd(Context context) {
        boolean isShowing;
        // Showing needs a completed load: while the flag is set or no waterfall has loaded, it
        // logs the reason and returns false.
        if (loading.get() || provider == null) {
            logNotShowDebugMessage();
            isShowing = false;
        } else {
            String debugMessage = "showing ad: " + loadedProviderName;
            isShowing = provider.showAd(context);
        }
        return isShowing;
    }

    /**
     * Takes positional arguments in this order: ParamMap, AdType, requestId.
     */
    class ProviderLoadTask extends AsyncTask<Object, Void, WaterfallAdProvider> {
        @Override
        protected WaterfallAdProvider doInBackground(Object... args) {
            MediationParams.ParamMap params = (MediationParams.ParamMap) args[0];
            AdType adType = (AdType) args[1];
            String requestId = (String) args[2];

            // get a new provider from provider resolver using current instructions
            WaterfallAdProvider waterfall = null;
            try {
                // While backoff is not ready it returns null without fetching, which onPostExecute
                // reports as a failure; the backoff is not increased here.
                if (!backoff.isReady()) {
                    if (Logger.isEnabled()) {
                        long ms = backoff.getNextAttemptTime() - System.currentTimeMillis();
                        String debugMessage = "back-off enforced for: " + placementName + ". not " +
                                "attempting to get new mediation instructions. next time allowed: " + TimeUtil.formatDuration(Locale.ENGLISH, ms);
                    }
                    return null;
                }

                // getInstructions may block on initialization and the network, which is why this
                // runs on the executor rather than the main thread.
                MediationInstructions currentInstructions = MediationInstructionsManager
                        .getInstance()
                        .getInstructions();
                AppMediationSettings appMediationSettings = currentInstructions.getMediationSettings();
                ProviderResolver resolver = new ProviderResolver(activity, currentInstructions);
                // createProvider throws when no rule matches or a waterfall names a missing
                // source, and that lands in the catch below.
                waterfall = resolver.createProvider(activity, placementName, params, currentInstructions
                        .isRewardServerCallbackEnabled(), adType, appMediationSettings, requestId);
            } catch (Throwable e) {
                String errorMessage = "error downloading or parsing mediation instructions: ";
                Logger.logError(placementName + " " + errorMessage, e);

                // Every fetch, parse or resolution failure lengthens the shared backoff.
                backoff.increase();
                if (e instanceof InstructionsParseException) {
                    InstructionsParseException parseException = (InstructionsParseException) e;
                    // Syntax errors are only logged here; other parse failures also clear the
                    // instruction cache and are recorded with the crash reporter.
                    if (parseException.isSyntaxError()) {
                        Logger.logError("bad file received.");
                    } else {
                        Logger.logError("mediation-instructions received, but contain syntax error");
                        MediationInstructionsManager.getInstance().clearCache();
                        CrashReporter crashReporter = CrashReporter.getInstance();
                        crashReporter.setCustomKey("instructions", null);
                        crashReporter.recordException(e);
                    }
                }
            }
            return waterfall;
        }

        @Override
        protected void onPostExecute(final WaterfallAdProvider waterfall) {
            if (waterfall != null) {
                // Resolving a provider resets the backoff, whatever the waterfall's load result
                // turns out to be.
                backoff.reset();
                // Wraps the listener set at this moment, and clears the flag before delegating so
                // that a listener reacting to the result can start another load.
                waterfall.setListener(new DelegatingAdListener(listener, "MediatedProvider", placementName) {
                    @Override
                    public void onFailedToLoad(AdError cause) {
                        loading.set(false);
                        super.onFailedToLoad(cause);
                    }

                    @Override
                    public void onLoaded(String adDescription) {
                        loading.set(false);
                        provider = waterfall;
                        loadedProviderName = adDescription;
                        super.onLoaded(adDescription);
                    }
                });
                String debugMessage = "calling provider.load() for: " + placementName;

                // The waterfall's own load is started from the main thread.
                waterfall.load(activity);
            } else {
                // The flag must be cleared here too, or every later load would be ignored as
                // already running.
                loading.set(false);
                Logger.logError(placementName + " download and parsing instructions failed, notifying listener");
                onFailedToResolveProvider();
            }
        }
    }
}
