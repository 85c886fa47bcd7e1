/*
 * Tracks one ad showing at a time against the video ads service, using a previously set JWT as the
 * session token. show replaces any earlier VideoAdsServiceAd with a new one and starts its view.
 * The three notify methods then forward an ending to that instance. getPlacements is separate: it
 * makes its own blocking request with a fresh client.
 */
package com.melravo.sdk.infra_video_ads;

import androidx.annotation.WorkerThread;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringUtils;

import java.io.IOException;

public class VideoAdsSession {
    private String jwtToken;
    private String placementId;
    /**
     * Set by notifyShowComplete and reset by show, so CANCEL is sent only for a close without a
     * prior completion.
     */
    private boolean showCompleted;
    private String baseUrl;
    private VideoAdsServiceAd adService;

    public VideoAdsSession(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // A mismatching placement is only detected, not rejected
    private void verifyPlacement(String placementId) {
        this.placementId.equals(placementId);
        String message = "Illegal state. Got show-end-event for unexpected placement: " + placementId;
    }

    /**
     * Blocks on network I/O, hence the worker-thread annotation. It uses a new client per call
     * instead of adService.
     */
    @WorkerThread
    public String getPlacements(String[] types) throws IOException {
        VideoAdsServiceHttpApiClient api = new VideoAdsServiceHttpApiClient(baseUrl);

        return api.getPlacements(jwtToken, types);
    }

    /**
     * Each of the three endings tolerates being called before show().
     */
    public void notifyShowError(String placementId) {
        if (adService != null) {
            verifyPlacement(placementId);
            adService.sendShowEnding(VideoAdsServiceAd.ShowEndingType.ERROR);
        } else {
            Logger.logWarning("called before onShow()");
        }
    }

    public void notifyShowComplete(String placementId) {
        if (adService == null) {
            Logger.logWarning("called before onShow()");
            return;
        }
        verifyPlacement(placementId);
        adService.sendShowEnding(VideoAdsServiceAd.ShowEndingType.COMPLETE);
        showCompleted = true;
    }

    public void show(String placementId) {
        // Only logs; show continues and starts the view with the empty token.
        if (StringUtils.isEmpty(jwtToken)) {
            Logger.logError("Called without setting a jwt token first");
        }

        this.placementId = placementId;
        this.showCompleted = false;

        // Stops the previous ad's executor before replacing it, so that ad's queued endings do not
        // run after the new view starts.
        if (adService != null) adService.shutdown();

        adService = new VideoAdsServiceAd(baseUrl, this.placementId);
        adService.startView(jwtToken);
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public void notifyShowCancelled(String placementId) {
        if (adService == null) {
            Logger.logWarning("called before onShow()");
            return;
        }
        verifyPlacement(placementId);
        // After a completion, the later close is not also reported as a CANCEL.
        if (!showCompleted)
            adService.sendShowEnding(VideoAdsServiceAd.ShowEndingType.CANCEL);
    }
}
