/*
 * Limits how long an ad load may wait for a result. startTimeout arms a task on a shared daemon
 * timer; when it fires, it moves to the main thread, marks the load timed out and reports
 * AdError.TIMEOUT, unless cancelTimeout or a newer startTimeout has replaced the task first. A
 * result path calls cancelTimeout and drops its own result when it returns true, so the listener
 * hears only one outcome.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;

import java.util.Timer;
import java.util.TimerTask;

public class LoadTimeout {
    // One timer thread serves every load's timeout.
    private static final Timer timer = new Timer(true);
    private TimerTask timeoutTask;
    private final int timeoutSeconds;
    /**
     * Set only by a fired timeout and cleared only by the next startTimeout, so it stays true
     * after the task itself is gone.
     */
    private boolean timedOut = false;

    public LoadTimeout(int adLoadTimeoutSeconds) {
        this.timeoutSeconds = adLoadTimeoutSeconds;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void startTimeout(final AdListener adListener) {
        final TimerTask prev = timeoutTask;
        if (prev != null) {
            prev.cancel();
        }
        timedOut = false;
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                final TimerTask task = this;
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result or a newer load that came after this was posted has had this
                        // timeout cancelled.
                        if (timeoutTask != task) return;
                        Logger.logError("Timeout waiting for provider.");

                        timedOut = true;
                        if(adListener != null) {
                            adListener.onFailedToLoad(AdError.TIMEOUT);;
                        }

                        timeoutTask = null;
                    }
                });
            }
        };
        // The delay is in milliseconds, so a 10-second setting schedules the task 10000 ms out; a
        // negative setting makes Timer.schedule throw.
        timer.schedule(timeoutTask, timeoutSeconds * 1000);
    }

    /**
     * Returns true if it was timed out else false
     */
    public boolean cancelTimeout() {
        TimerTask task = timeoutTask;
        if (task != null) {
            task.cancel();
            timeoutTask = null;
        }
        return isTimedOut();
    }
}
