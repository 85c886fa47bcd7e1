package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the last state reported for each placement and lets callers block until a placement
 * reaches one of several given states.
 */
public class PlacementStateTracker {
    public interface StateListener {
        void onStateChanged(String placementId, State state);
    }

    private Map<String, State> states = new ConcurrentHashMap<>();
    private Map<String, Set<StateListener>> listeners = new ConcurrentHashMap<>();

    private void removeListener(String placementId, StateListener listener) {
        Set<StateListener> placementListeners = listeners.get(placementId);
        if (placementListeners != null) {
            placementListeners.remove(listener);
        }
    }

    /**
     * Returns at once when the current state already matches; returns null if the waiting thread
     * is interrupted.
     */
    public State awaitState(final String placementId, long timeoutMillis, final State... statesToWait) {
        State currentValue = states.get(placementId);
        final List<State> awaitedStates = Arrays.asList(statesToWait);
        if (awaitedStates.contains(currentValue)) {
            return currentValue;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<State> result = new AtomicReference<>();
        StateListener listener = new StateListener() {
            @Override
            public void onStateChanged(String placementId, State state) {
                if (awaitedStates.contains(state)) {
                    result.set(state);
                    latch.countDown();
                }
            }
        };
        try {
            addListener(placementId, listener);
            // A state set between the first read and addListener reached no listener: read again.
            State latest = this.states.get(placementId);
            if (awaitedStates.contains(latest)) {
                return latest;
            }
            // Returns null when none of the awaited states is reached in time
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            return result.get();
        } catch (InterruptedException e) {
            Logger.logError("interrupted:", e);
            return null;
        } finally {
            // Runs on every exit path, so a finished wait never leaves its listener registered.
            removeListener(placementId, listener);
        }
    }

    /**
     * The new state is stored before listeners run, and they run synchronously on the caller's
     * thread.
     */
    public void setState(final String placementId, final State state) {
        states.put(placementId, state);
        Set<StateListener> placementListeners = listeners.get(placementId);
        if (placementListeners != null) {
            // Iterates a copy taken under the set's lock, so a waiter may remove itself meanwhile.
            for (StateListener l : placementListeners.toArray(new StateListener[0])) {
                l.onStateChanged(placementId, state);
            }
        }
    }

    public enum State {
        LOADING, READY, NO_FILL
    }

    /**
     * Affects only placements that already have a recorded state, and notifies each one's
     * listeners.
     */
    public void markAllNoFill() {
        for (String placementId : states.keySet()) {
            setState(placementId, State.NO_FILL);
        }
    }

    /**
     * Reuses the placement's set or creates a synchronized one, and a listener added twice is kept
     * once. Synchronized, so two first waiters on a placement share one set.
     */
    private synchronized void addListener(String placementId, StateListener l) {
        Set<StateListener> placementListeners = listeners.get(placementId);
        if (placementListeners == null) {
            placementListeners = Collections.synchronizedSet(new HashSet<StateListener>());
        }
        placementListeners.add(l);
        listeners.put(placementId, placementListeners);
    }
}
