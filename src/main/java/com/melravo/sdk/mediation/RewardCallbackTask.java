/*
 * Tells the server that a rewarded video finished. sendRewardCallback queues a task on a private
 * single-thread executor. The task POSTs a form-encoded body to the "/reward" path under the ad
 * server's base URL. It makes up to eight attempts, with backoff pauses, until a response is 200
 * with body "PAM-OK". If every attempt fails, it records an IllegalStateException with
 * CrashReporter.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.os.AsyncTask;

import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.Backoff;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.FileUtil;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.ThreadUtils;
import com.melravo.sdk.common.UserIdProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class RewardCallbackTask extends AsyncTask<RewardCallbackTask.RewardCallbackData, Void, Void> {

    /**
     * Groups the inputs for one callback so they can pass through AsyncTask's varargs parameter.
     */
    static class RewardCallbackData {
        Context context;
        Reward reward;
        AdNetworkType network;
        String placementName;


        RewardCallbackData(Context context, Reward reward, AdNetworkType network, String placementName) {
            this.context = context;
            this.reward = reward;
            this.network = network;
            this.placementName = placementName;
        }
    }

    /**
     * A single thread sends the callbacks one at a time in submission order, separate from
     * AsyncTask's default executor.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * The private constructor leaves sendRewardCallback as the only way to start a task.
     */
    private RewardCallbackTask() {
    }

    static void sendRewardCallback(RewardCallbackData rewardCallbackData) {
        new RewardCallbackTask().executeOnExecutor(executor, rewardCallbackData);
    }

    @Override
    protected Void doInBackground(RewardCallbackData... rewardCallbackDatas) {
        // Only the first argument is used; sendRewardCallback always passes exactly one.
        RewardCallbackData rewardCallbackData = rewardCallbackDatas[0];

        // The result of getBaseUrl is used as the base of the URL, with "/reward" appended.
        final String url = String.format(Locale.ENGLISH, "%s/reward", AdIdProvider.getInstance().getBaseUrl(rewardCallbackData.context));
        String message = "";
        try {
            // The reward name, reward amount, placement name and server callback data are
            // URL-encoded; the other values are inserted as they are. Missing server callback data
            // becomes an empty value. The timestamp is in milliseconds.
            message = String.format(Locale.ENGLISH,
                    "pv=%s&u=%s&ts=%s&rn=%s&ra=%s&nt=%s&pn=%s&a=%s&d=%s&p=ANDROID",
                    Pam.getPamSdkVersion(), UserIdProvider.awaitUserId(), System.currentTimeMillis(),
                    URLEncoder.encode(rewardCallbackData.reward.getName(), "UTF-8"),
                    URLEncoder.encode(rewardCallbackData.reward.getAmount(), "UTF-8"),
                    rewardCallbackData.network,
                    URLEncoder.encode(rewardCallbackData.placementName, "UTF-8"),
                    AndroidUtils.getPackageName(rewardCallbackData.context),
                    Pam.getServerCallbackData() != null ? URLEncoder.encode(Pam.getServerCallbackData(), "UTF-8") : ""
            );
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is guaranteed by Java, so this cannot occur in practice. If it did,
            // message would stay empty and the loop below would still post it.
            Logger.noOp(); // "Impossible" to happen
            CrashReporter.getInstance().recordException(e);
        }

        boolean success = false;
        // A single Backoff serves all attempts; increase and getRemainingTime set the pause after
        // each failed try.
        Backoff backoff = new Backoff(1, (5));
        // There are at most eight attempts, and the loop stops early on the first success.
        for (int i = 0; i < 8; i++) {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                // Both timeouts are 15 000 ms.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(message);

                writer.flush();
                // Closing the writer finishes the request body before the response code is read.
                writer.close();
                int response = conn.getResponseCode();
                byte[] buffer = new byte[0x100];
                // The buffer holds 0x100, that is 256, bytes per read. For an HTTP error status
                // getInputStream throws an IOException, so those responses also go through the
                // catch branch.
                String responseBody = FileUtil.readStreamToString(conn.getInputStream(), buffer);
                conn.getInputStream().close();
                // Both the status and the trimmed body must match; a 200 with any other body
                // counts as a failure.
                if (response == 200 && responseBody.trim().equals("PAM-OK")) {
                    success = true;
                    break;
                }

                backoff.increase();
                ThreadUtils.sleep(backoff.getRemainingTime());
            } catch (IOException e) {
                Logger.logWarning("Error notifying server of reward: " + message, e);
                backoff.increase();
                ThreadUtils.sleep(backoff.getRemainingTime());
            } finally {
                // The connection is released after every attempt, including failed ones.
                if (conn != null) conn.disconnect();
            }
        }

        // Exhaustion is only recorded; the reward is not queued for a later retry.
        if (!success)
            CrashReporter.getInstance().recordException(
                    new IllegalStateException("Exhausted all attempts to notify server reward callback for: " + message));
        return null;
    }
}
