/*
 * Shares one network adapter among several holders, each a caller id with its own listener, and
 * fans the adapter's callbacks out to them. One state field decides whether a load call starts a
 * real adapter load, replays a cached success or failure, or refuses. Each holder carries the set
 * of notification types it currently wants, and that set is narrowed after delivery so a holder
 * hears only the outcome of what it asked for. Every holder callback is posted through
 * runOnMainThread. Removing the last holder unregisters the provider from ProviderFactory and
 * destroys the adapter.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.UiThread;

import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.TimeUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SharedAdProvider {
    /**
     * Set while a holder waits on a load: it accepts either outcome.
     */
    private static EnumSet<NotificationType> loadResultTypes =
            EnumSet.of(
                    NotificationType.LOADED,
                    NotificationType.FAILED_TO_LOAD
            );
    /**
     * After hearing LOADED, a holder waits only for the ad to expire.
     */
    private static EnumSet<NotificationType> unavailableTypes =
            EnumSet.of(NotificationType.NO_LONGER_AVAILABLE);

    /**
     * NONE is never sent by notifyHolders, so a holder with this set hears nothing until load or
     * show gives it a new set.
     */
    private static EnumSet<NotificationType> noneTypes = EnumSet.of(NotificationType.NONE);
    /**
     * While its ad plays, the showing holder takes every show callback plus expiry.
     */
    private static EnumSet<NotificationType> showResultTypes =
            EnumSet.of(
                    NotificationType.ON_OPENED,
                    NotificationType.ON_IMPRESSION,
                    NotificationType.ON_CLOSED,
                    NotificationType.ON_CLICKED,
                    NotificationType.ON_REWARDED_VIDEO_COMPLETE,
                    NotificationType.NO_LONGER_AVAILABLE,
                    NotificationType.ON_FAILED_TO_SHOW
            );

    private final AppMediationSettings settings;
    private AdUnitInfo adUnitInfo;

    private AdNetworkAdapter adapter;

    private Reward reward;
    private String loadedNetworkName;
    /**
     * Only load moves the state to LOADING and only show to SHOWING; leaving SHOWING needs an
     * adapter load, failure or expiry callback, since open, close and click leave it unchanged.
     */
    private State state = State.NOT_LOADED;
    private long lastFailureTime = 0L;
    /**
     * lastError and lastFailureTime together let load replay a recent failure instead of retrying
     * at once.
     */
    private AdError lastError = AdError.UNKNOWN;

    /**
     * Keyed by holderId, so adding an id again replaces the old listener and resets its wanted
     * types to NONE.
     */
    private Map<String, Holder> holders = new HashMap<>(); // holderId -> holder

    SharedAdProvider(AppMediationSettings settings, final AdUnitInfo unitInfo, AdNetworkAdapter newAdapter) {
        this.settings = settings;
        this.adUnitInfo = unitInfo;
        adapter = newAdapter;

        // Each callback updates shared fields first, then notifies the holders whose current set
        // holds that type.
        adapter.setListener(
                new AdListener() {
                    @Override
                    public void onLoaded(String name) {
                        String message = unitInfo.unitId + ": " + name;
                        // Holders that do not want LOADED keep their sets; only the notified ones
                        // are narrowed below.
                        loadedNetworkName = name;
                        // loadedNetworkName is set first because the posted runnables read it when
                        // they run, not when they are queued.
                        state = State.LOADED;
                        List<Holder> notifiedHolders = notifyHolders(NotificationType.LOADED);
                        updateHolderTypes(notifiedHolders, unavailableTypes);
                    }

                    @Override
                    public void onFailedToLoad(AdError error) {
                        String message = unitInfo.unitId + ":  error: " + error;
                        // The failure time feeds the retry window in load; with NETWORK_ERROR,
                        // calls within 30 s replay this error.
                        state = State.LOAD_FAILED;
                        lastError = error;
                        lastFailureTime = System.currentTimeMillis();
                        List<Holder> notifiedHolders = notifyHolders(NotificationType.FAILED_TO_LOAD);
                        // Failure recipients drop to NONE, so they stay silent until they call
                        // load again.
                        updateHolderTypes(notifiedHolders, noneTypes);
                    }

                    @Override
                    public void onNoLongerAvailable() {
                        // Back to NOT_LOADED, so the next load call starts a real adapter load.
                        state = State.NOT_LOADED;
                        List<Holder> notifiedHolders = notifyHolders(NotificationType.NO_LONGER_AVAILABLE);
                        updateHolderTypes(notifiedHolders, noneTypes);
                    }

                    @Override
                    public void onOpened() {
                        notifyHolders(NotificationType.ON_OPENED);
                    }

                    @Override
                    public void onImpression() {
                        notifyHolders(NotificationType.ON_IMPRESSION);
                    }

                    @Override
                    public void onClosed() {
                        notifyHolders(NotificationType.ON_CLOSED);
                    }

                    @Override
                    public void onClicked() {
                        notifyHolders(NotificationType.ON_CLICKED);
                    }

                    @Override
                    public void onRewardedVideoCompleted(Reward reward) {
                        // The reward is stored on the provider and read by the posted runnable
                        // when it runs.
                        SharedAdProvider.this.reward = reward;
                        notifyHolders(NotificationType.ON_REWARDED_VIDEO_COMPLETE);
                    }

                    @Override
                    public void onFailedToShow(AdError error) {
                        // The adapter's error is not forwarded; holders always receive
                        // SHOW_FAILED.
                        notifyHolders(NotificationType.ON_FAILED_TO_SHOW);
                    }
                });
    }

    @UiThread
    boolean show(Context context, String holderId) {
        // Showing needs a loaded ad; otherwise false is returned and no listener is called.
        if (state != State.LOADED) {
            String message = holderId + ": Show called, but AdProvider not loaded. " + adUnitInfo + " caller: " + holderId + " . Aborting show.";
            return false;
        }
        Holder holder = holders.get(holderId);
        if (holder == null) {
            CrashReporter.getInstance().recordException(new IllegalStateException("could not find holder for holderId: " + holderId));
            return false;
        }
        // Other holders keep their sets, so one still waiting for expiry also hears
        // NO_LONGER_AVAILABLE from this show.
        holder.setNotificationTypes(showResultTypes);
        // State moves to SHOWING before the adapter call, so a load by another holder during the
        // show gets INTERNAL_ERROR.
        state = State.SHOWING;
        return adapter.showAd(context);
    }

    void addHolder(String holderId, AdListener listener) {
        final Holder holder = new Holder(holderId,listener);
        // put replaces any holder already under this id.
        final Holder oldHolder = holders.put(holderId, holder);

        String message = adUnitInfo + " now has " + holders.size() + " holders";
    }

    // free up the provider if no referencing holders
    void removeHolder(String holderId) {
        // Unknown ids change nothing; only the removal that empties the map frees the adapter.
        if (holders.remove(holderId) != null) {
            String message = adUnitInfo + " now has " + holders.size() + " holders";
            if (holders.size() == 0) {
                String freeMessage = "Freeing adProvider: " + adUnitInfo;
                ProviderFactory.removeSharedProvider(this);
                adapter.destroy();
            }
        }
    }

    String getAdapterName() {
        // Reports the concrete adapter's simple class name.
        return adapter.getClass().getSimpleName();
    }

    AdUnitInfo getAdUnitInfo() {
        return adUnitInfo;
    }

    @UiThread
    void load(final Context context, String holderId) {
        // An unknown holder is reported to the crash reporter and gets no callback.
        final Holder holder = holders.get(holderId);
        if (holder == null) {
            CrashReporter.getInstance().recordException(new IllegalStateException("could not find holder for holderId: " + holderId));
            return;
        }
        // By default the holder waits for the outcome of the load it joins or starts.
        holder.setNotificationTypes(loadResultTypes);

        // A load already in flight is joined: the holder now wants the load result and is told
        // when the adapter reports.
        if (state == State.LOADING) {
            return;
        }

        // No load while an ad is playing: the holder gets INTERNAL_ERROR, posted, and wants
        // nothing further.
        if (state == State.SHOWING) {
            holder.setNotificationTypes(noneTypes);
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onFailedToLoad(AdError.INTERNAL_ERROR);
                }
            });
            return;
        }

        // if there's already a successfully loaded ad, notify the new listener of the previously loaded one
        if (state == State.LOADED) {
            // Cached success is replayed, and the holder then waits only for expiry, like live
            // LOADED recipients.
            holder.setNotificationTypes(unavailableTypes);
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onLoaded(loadedNetworkName);
                }
            });
            return;
        }

        // if last operation was failed load, check for retry delay
        int retrySeconds = AdRetryUtils.getRetryDelaySeconds(lastError, settings);
        if (state == State.LOAD_FAILED && (TimeUtil.millisSince(lastFailureTime) < retrySeconds * 1000)) {
            holder.setNotificationTypes(noneTypes);
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // lastError is read when the runnable runs, not when it is posted.
                    holder.getListener().onFailedToLoad(lastError);
                }
            });
            return;
        }

        // Reached from NOT_LOADED, or from LOAD_FAILED once its delay has passed.
        state = State.LOADING;
        adapter.load(context);
    }

    private List<Holder> notifyHolders(final NotificationType notificationType) {
        String message = adUnitInfo.unitId + ": Starting to notify holders of: " + notificationType.name();
        StringBuilder sb = new StringBuilder("Notified: " + notificationType + " to: ");

        List<Holder> notifiedHolders = new ArrayList<Holder>();

        // The loop walks a snapshot, so changes to the holder map during notification leave it
        // undisturbed.
        for (final Holder holder : new ArrayList<Holder>(holders.values())) {
            // Only holders whose current set contains this type are notified and returned, so the
            // caller can narrow exactly those.
            if (holder.wantsNotification(notificationType)) {
                notifiedHolders.add(holder);
                sb.append(holder.holderId).append(", ");

                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // loadedNetworkName, lastError and reward are read when this runs, not when it
                        // was posted.
                        AdListener listener = holder.getListener();
                        switch (notificationType) {
                            case LOADED:                    listener.onLoaded(loadedNetworkName); break;
                            case FAILED_TO_LOAD:            listener.onFailedToLoad(lastError); break;
                            case NO_LONGER_AVAILABLE:       listener.onNoLongerAvailable(); break;
                            case ON_CLOSED:                 listener.onClosed(); break;
                            case ON_OPENED:                 listener.onOpened(); break;
                            case ON_IMPRESSION:             listener.onImpression(); break;
                            case ON_CLICKED:                listener.onClicked(); break;
                            case ON_REWARDED_VIDEO_COMPLETE:listener.onRewardedVideoCompleted(reward); break;
                            case ON_FAILED_TO_SHOW:         listener.onFailedToShow(AdError.SHOW_FAILED); break;
                        }
                    }
                });
            }
        }
        String notifiedMessage = sb.toString();

        return notifiedHolders;
    }

    private void updateHolderTypes(List<Holder> notifiedHolders, EnumSet<NotificationType> newNotificationTypes) {
        for (Holder holder: notifiedHolders) {
            // Holders share the static set instances; only references are swapped, and no set is
            // ever altered.
            holder.setNotificationTypes(newNotificationTypes);
        }
    }


    /**
     * One caller's id, listener and wanted types; it starts wanting only NONE, so it hears nothing
     * until load or show sets its types.
     */
    static class Holder {
        private String holderId;
        private AdListener listener;
        private EnumSet<NotificationType> notificationTypes = EnumSet.of(NotificationType.NONE);

        Holder(String holderId, AdListener listener) {
            this.holderId = holderId;
            this.listener = listener;
        }

        void setNotificationTypes(EnumSet<NotificationType> notificationTypes) {
            this.notificationTypes = notificationTypes;
        }

        boolean wantsNotification(NotificationType notificationType) {
            return notificationTypes.contains(notificationType);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Holder holder = (Holder) o;

            // Equality and hash use holderId alone, so the listener and wanted types play no part.
            return holderId != null ? holderId.equals(holder.holderId) : holder.holderId == null;
        }

        @Override
        public int hashCode() {
            return holderId != null ? holderId.hashCode() : 0;
        }

        public AdListener getListener() {
            return listener;
        }
    }

    enum NotificationType {
        NONE,
        LOADED,
        FAILED_TO_LOAD,
        NO_LONGER_AVAILABLE,
        ON_OPENED,
        ON_IMPRESSION,
        ON_CLOSED,
        ON_CLICKED,
        ON_REWARDED_VIDEO_COMPLETE,
        ON_FAILED_TO_SHOW
    }

    private enum State {
        NOT_LOADED,
        LOADING,
        LOAD_FAILED,
        LOADED,
        SHOWING
    }

}
