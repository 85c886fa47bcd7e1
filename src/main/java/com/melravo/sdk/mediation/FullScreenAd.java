/*
 * Wraps one full-screen placement around a MediatedAdLoader. loadAd checks connectivity, marks
 * loading, tags the load with a fresh request id and posts the real work to the main thread.
 * There, a listener wrapper keeps the ready and loading flags in step with the loader's callbacks
 * before passing them on to the caller's listener. showAd plays only when ready is set and clears
 * the flag afterwards, so a second show needs a new load. Accepted load calls and every show call
 * queue an event tagged with placement, ad type, request id and preload flag.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.UiThread;

import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class FullScreenAd implements Proguard.KeepMethods {
    private AtomicBoolean ready = new AtomicBoolean(false);
    private AtomicBoolean loading = new AtomicBoolean(false);
    private MediatedAdLoader adapter;
    private AdListener listener;
    private String loadedNetworkName;
    private Activity activity;
    private String placement;
    private AdType adType;
    private String requestId;
    private Handler handler;
    private boolean isPreload;

    FullScreenAd(Activity context, String placement, AdType adType) {
        // A failure while building the loader or the handler is logged and reported instead of
        // thrown.
        try {
            this.activity = context;
            this.placement = placement;
            this.adType = adType;
            this.adapter = new MediatedAdLoader(context, placement, adType);
            this.handler = new Handler(Looper.getMainLooper());
        } catch (Throwable th) {
            Logger.logError("error: ", th);
            CrashReporter.getInstance().recordException(th);
        }
    }

    /**
     * Builds a flat key/value list: the fixed pairs c, r, pn, at and ip come first, then the
     * caller's extras in order.
     */
    private void sendEvent(String code, String ... other) {
        List<Serializable> eventData = new ArrayList<>(5);
        // requestId and isPreload are read at call time, so a show event carries the values set by
        // the most recent accepted load.
        eventData.addAll(Arrays.asList("c", EventsSender.EventContext.PLACEMENT.getShortId(), "r", requestId, "pn", placement, "at", adType.getShortId(), "ip", isPreload));
        eventData.addAll(Arrays.asList(other));
        EventsSender.getInstance().enqueue(new EventsSender.Event(code, eventData.toArray(new Object[0])));
    }

    public void destroy() {
        adapter.destroy();
    }

    boolean isLoading() {
        return loading.get();
    }

    public boolean isReady() {
        return ready.get();
    }

    void loadAd(final boolean isPreload) {
        // With no connection the listener hears NETWORK_ERROR at once, on the calling thread, and
        // no event is sent.
        if (!NetworkUtils.isConnected(activity)) {
            if (listener != null) listener.onFailedToLoad(AdError.NETWORK_ERROR);
            loading.set(false);
            return;
        }
        // A load in flight, or one posted and not yet run, is not restarted, and this call gets no
        // callback of its own.
        if (loading.getAndSet(true)) return;
        // Each accepted load gets a new id, handed to the loader before the event is sent so both
        // report the same id.
        requestId = AdRetryUtils.generateRequestId();
        adapter.setRequestId(requestId);
        this.isPreload = isPreload;
        sendEvent("LC"); // load called
        // The rest runs later on the main looper; loading is already true, so repeat calls in the
        // meantime return early.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If an earlier load left an ad ready, onLoaded is replayed with the stored
                // network name and no new load starts.
                if (ready.get()) {
                    loading.set(false);
                    if (listener != null) { listener.onLoaded(loadedNetworkName); }
                    sendEvent("OL"); // on loaded
                    return;
                }
                loading.set(true);
                // The wrapper gets the same pairs as sendEvent, as a map, and is rebuilt per load
                // so it captures this load's request id.
                DelegatingAdListenerWithEventSending delegatingListener = new DelegatingAdListenerWithEventSending(listener, "FulScreenAd", placement, new HashMap<String, Object>() {{
                    put("c", EventsSender.EventContext.PLACEMENT.getShortId());
                    put("r", requestId);
                    put("pn", placement);
                    put("at", adType.getShortId());
                    put("ip", isPreload);
                }}) {
                    @Override
                    public void onFailedToLoad(AdError error) {
                        // Both flags clear on failure, so the next loadAd starts a fresh load.
                        loading.set(false);
                        ready.set(false);
                        super.onFailedToLoad(error);
                    }

                    @Override
                    public void onLoaded(String networkName) {
                        loading.set(false);
                        ready.set(true);
                        // Storing the network name lets a later loadAd replay onLoaded without
                        // loading again.
                        loadedNetworkName = networkName;
                        super.onLoaded(networkName);
                    }

                    @Override
                    public void onNoLongerAvailable() {
                        // Only readiness drops here, so showAd refuses until a new load succeeds.
                        ready.set(false);
                        super.onNoLongerAvailable();
                    }
                };
                // The listener is attached before load so callbacks raised during load reach the
                // wrapper.
                adapter.setListener(delegatingListener);
                adapter.load(activity);
            }
        });
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @UiThread
    public boolean showAd() {
        // The event is sent even when nothing is ready, so it counts attempts rather than plays.
        sendEvent("SC"); // show called
        if (!ready.get()) {
            Logger.logWarning("Not loaded, not showing");
            return false;
        }
        try {
            boolean result = adapter.showAd(activity);
            // Readiness clears whatever the loader returns; a thrown exception skips this line and
            // leaves it set.
            ready.set(false);
            return result;
        } catch (Throwable th) {
            Logger.logError("error: ", th);
            CrashReporter.getInstance().recordException(th);
            return false;
        }
    }
}
