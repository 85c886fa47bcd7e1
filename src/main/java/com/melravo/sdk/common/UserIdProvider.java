package com.melravo.sdk.common;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melravo.sdk.PrivacyPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The advertising id, fetched once off the main thread and kept in PrivacyPrefs as the user id.
 * When it cannot be read the id is empty, so callbacks and waiters are always answered.
 */
public class UserIdProvider {
    public interface UserIdCallback {
        void onUserIdReceived(@NonNull String advertisingId);
    }

    private static final CountDownLatch known = new CountDownLatch(1);
    private static final List<UserIdCallback> callbacks = new ArrayList<>();
    private static boolean fetchStarted;
    private static String userId;

    /**
     * Starts the fetch; later calls do nothing.
     */
    public static synchronized void fetchAdvertisingId(final Context context) {
        if (fetchStarted) return;
        fetchStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    PrivacyPrefs prefs = PrivacyPrefs.getInstance(context);
                    prefs.setUserId(id);
                    prefs.save();
                } catch (Throwable t) {
                    Logger.logError("Failed to get the advertising id", t);
                    CrashReporter.getInstance().recordException(t);
                }
                setUserId(StringUtils.emptyIfNull(id));
            }
        }, "pam-user-id").start();
    }

    /**
     * Calls back at once when the id is known, else as soon as it is, on the fetching thread.
     */
    public static void getUserId(@NonNull UserIdCallback callback) {
        String id;
        synchronized (UserIdProvider.class) {
            id = userId;
            if (id == null) {
                callbacks.add(callback);
                return;
            }
        }
        callback.onUserIdReceived(id);
    }

    /**
     * Blocks until the id is known. An interrupt gives the empty id.
     */
    public static String awaitUserId() {
        try {
            known.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
        return userId;
    }

    private static void setUserId(String id) {
        List<UserIdCallback> toCall;
        synchronized (UserIdProvider.class) {
            userId = id;
            toCall = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        known.countDown();
        for (UserIdCallback callback : toCall) {
            callback.onUserIdReceived(id);
        }
    }
}
