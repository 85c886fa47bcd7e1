/*
 * Reports one ad view to a remote service in two steps: startView obtains a view token, then
 * sendShowEnding reports how the showing ended using that token. Both steps run as tasks on one
 * single-thread executor, so they execute in the order they were submitted. A count-down latch
 * lets the ending task wait for the token. The session token, placement id and view token are
 * written on the caller's thread and read on the executor thread.
 */
package com.melravo.sdk.infra_video_ads;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringUtils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VideoAdsServiceAd {
    private VideoAdsServiceHttpApiClient apiClient;
    private String placementId;
    private String sessionToken;
    private String viewToken;
    /**
     * One worker thread runs the tasks one at a time, so an ending is never sent before startView
     * has been attempted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Released only by a successful startView. A failed startView leaves it closed, so an ending
     * task waits out its full timeout and then finds no token.
     */
    private CountDownLatch viewStarted = new CountDownLatch(1);

    enum ShowEndingType {COMPLETE, CANCEL, ERROR}

    VideoAdsServiceAd(String baseUrl, final String placementId) {
        apiClient = new VideoAdsServiceHttpApiClient(baseUrl);
        this.placementId = placementId;
    }

    void startView(final String sessionToken) {
        final String oldSessionToken = this.sessionToken;
        // Kept so the ending task can pass the same session token to the complete, cancel or error
        // call.
        this.sessionToken = sessionToken;


        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token is assigned before the latch is released, so a waiting ending task
                    // sees it. On IOException the latch stays closed and only an error is logged.
                    viewToken = apiClient.startView(sessionToken, placementId);
                    viewStarted.countDown();
                } catch (IOException e) {
                    Logger.logError("Error calling StartView: " + e.getMessage());
                }
            }
        });
    }

    void sendShowEnding(final ShowEndingType type) {
        // Always queued: the single thread runs it after startView, which may still be in flight.
        // Without a view token by then only a warning is logged.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 60 seconds for startView to obtain the view token.
                    viewStarted.await(60, TimeUnit.SECONDS);
                    // An empty token covers both a timed-out wait and a startView that failed.
                    if (StringUtils.isEmpty(viewToken)) {
                        Logger.logWarning("No viewToken, did not notify IVAS");
                        return;
                    }
                    switch (type) {
                        case CANCEL:
                            apiClient.cancelView(sessionToken, viewToken);
                            break;
                        case COMPLETE:
                            apiClient.completeView(sessionToken, viewToken);
                            break;
                        case ERROR:
                            apiClient.errorView(sessionToken, viewToken);
                            break;
                    }
                } catch (IOException | InterruptedException e) {
                    Logger.logError("Error calling StartView: " + e.getMessage());
                }
            }
        });
    }

    public void shutdown() {
        // Queued tasks are dropped. An ending task blocked in await is interrupted and lands in
        // the InterruptedException branch, which logs the error.
        executor.shutdownNow();
    }
}
