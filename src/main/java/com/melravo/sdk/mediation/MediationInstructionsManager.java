/*
 * Process-wide holder for the mediation instructions. init builds the request URL once a user id
 * is available, creates the CachedFetcher and releases a latch that getInstructions waits on.
 * getInstructions fetches through the cache and returns the previously parsed object when the body
 * text is unchanged. Otherwise it stores a single country header in privacy prefs and deserializes
 * the JSON with Gson. A failed parse drops the held instructions and raw text, and also clears the
 * disk cache when the JSON syntax is broken, before throwing InstructionsParseException.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.DebugConfig;
import com.melravo.sdk.common.FileUtil;
import com.melravo.sdk.common.UserIdProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;

class MediationInstructionsManager {



    /**
     * Created eagerly, so every caller shares this one instance.
     */
    private static MediationInstructionsManager instance = new MediationInstructionsManager();

    public static MediationInstructionsManager getInstance() {
        return instance;
    }

    private MediationInstructions instructions;
    private String rawJson;
    private PrivacyPrefs privacyPrefs;
    private CountDownLatch readyLatch = new CountDownLatch(1);
    private CachedFetcher fetcher;

    private MediationInstructionsManager() {

    }

    @WorkerThread
    @SneakyThrows
    synchronized MediationInstructions getInstructions() throws IOException, InstructionsParseException {

        try {
            // Blocks until init's user-id callback has created the fetcher; an interrupt is
            // rethrown as IOException.
            readyLatch.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        // In either debug mode the cache is cleared so that each call goes to the network.
        if (DebugConfig.isDebugMode() || Pam.isDebugReloadMediationInstructions()) {
            fetcher.clearCache();
        }

        CachedFetcher.CachedResponse response = fetcher.fetch();

        // A body identical to the last parsed one returns the held object without parsing again;
        // after a failed parse rawJson is null, so the same body is parsed again.
        if (response.getBody().equals(rawJson)) {
            return instructions;
        }
        rawJson = response.getBody();

        // Headers exist only for network responses, so a cache hit leaves the stored country
        // unchanged.
        if (response.hasHeaders()) {
            // extract country information
            String countryHeaderName = "X-piq-country";
            List<String> headerValues = response.getHeaderValues(countryHeaderName);
            // one header only.
            if (headerValues != null && headerValues.size() == 1) {
                String country = headerValues.get(0);
                String debugMessage = "Extracted country information from MI: " + country;
                privacyPrefs.setUserCountryCode(country);
                privacyPrefs.save();
            }
        }


        MediationInstructions instructions = null;
        final String json = rawJson; // hold it, can be erased before exception is thrown
        try {
            instructions = new Gson().fromJson(rawJson, MediationInstructions.class);
            // The field is updated only after Gson succeeds.
            this.instructions = instructions;
        } catch (Throwable e) {
            boolean syntaxError = e instanceof JsonSyntaxException;
            if (syntaxError) {
                // this file is broken -- if it's a syntax error then delete it so that we redownload it
                // upon the next retry
                this.clearCache();
            }

            this.instructions = null;
            this.rawJson = null;
            throw new InstructionsParseException("Failed deserializing mediation instructions. ", json, e, syntaxError);
        }
        return instructions;
    }

    /**
     * The fetcher is created on a background thread once the user id arrives, and getInstructions
     * waits on the latch until then. privacyPrefs is set first, before the thread starts.
     */
    void init(final Context context) {
        privacyPrefs = PrivacyPrefs.getInstance(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                UserIdProvider.getUserId(new UserIdProvider.UserIdCallback() {
                    @Override
                    public void onUserIdReceived(@NonNull String advertisingId) {
                        // The advertising id is part of the URL, so a new id gives a new URL hash
                        // and therefore a separate pair of cache files.
                        String url = String.format("%s/mi?appId=%s&mivc=%s&avc=%s&pid=%s&p=android&idfa=%s&pv=%s", AdIdProvider.getInstance().getBaseUrl(context), Pam.getAppId(), "9", AndroidUtils.getVersionCode(context), AndroidUtils.getPackageName(context), advertisingId, Pam.getPamSdkVersion());

                        String cacheDir = FileUtil.joinPath(context.getCacheDir().getAbsolutePath(), "/pam/mediation_instructions/");
                        fetcher = new CachedFetcher(url, cacheDir, 1024);
                        // The latch is released only after the fetcher is assigned, so threads
                        // waiting in getInstructions see it.
                        readyLatch.countDown();
                    }
                });
            }
        }).start();
    }

    void clearCache() {
        fetcher.clearCache();
    }

}
