/*
 * Fetches one URL over HTTP and keeps the last good response body on disk, so repeat calls are
 * served locally until a max-age deadline passes and are revalidated with If-None-Match after
 * that. fetch reads the cached body and metadata first and returns the body directly while it is
 * unexpired. Otherwise it asks the server, and on 200 or 304 rewrites the cache through
 * cacheResponse with a new expiry from parseMaxAge. If the request fails or returns another
 * status, any cached body is still returned, and only with no cached body does the failure reach
 * the caller.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.WorkerThread;

import com.melravo.sdk.common.CacheInfo;
import com.melravo.sdk.common.ConnectionUtil;
import com.melravo.sdk.common.FileUtil;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringSplitter;
import com.melravo.sdk.common.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Fetches a url and caches the response body on disk, using max-age and ETag.
 */
class CachedFetcher {

    private final String url;
    private final String urlHash;
    private final String bodyPath;
    private final String metaPath;
    private final String cacheDir;
    private int bufferSize;


    CachedFetcher(String url, String cacheDir, int bufferSize) {
        this.bufferSize = bufferSize;
        this.url = url;
        // Both file names derive from this hex hash, so URLs with the same hashCode map to the
        // same pair of files; a hash of 255 gives "ff", so the files are "Fff" and "Cff".
        this.urlHash = Integer.toHexString(url.hashCode());
        // The "F" file holds the response body and the "C" file holds the CacheInfo metadata
        // (expiry and ETag).
        this.bodyPath = FileUtil.joinPath(cacheDir, "F" + urlHash);
        this.metaPath = FileUtil.joinPath(cacheDir, "C" + urlHash);
        this.cacheDir = cacheDir;
    }

    /**
     * Saves the metadata first and the body second; if either write throws, both files are deleted
     * so that isCached does not report a half-written cache.
     */
    private void cacheResponse(HttpURLConnection connection, String body) {

        if (body == null || connection == null)
            return;


        FileUtil.createDirectory(cacheDir, true);

        String etag = connection.getHeaderField("ETag");
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl == null) {
            // The custom header is read only when the standard Cache-Control header is absent.
            cacheControl = connection.getHeaderField("X-piq-cache-control");
        }
        // A missing or unparsable max-age gives 0, so the entry expires at once and the next fetch
        // revalidates with the server.
        int maxAge = parseMaxAge(cacheControl);

        CacheInfo cacheInfo = new CacheInfo(metaPath);
        long now = System.currentTimeMillis();
        // Converts seconds to milliseconds in long arithmetic; max-age=60 at now=1,000,000 gives
        // an expiry of 1,060,000.
        long expirationTime = now + maxAge * 1000L;
        cacheInfo.setExpirationTime(expirationTime);
        cacheInfo.setEtag(etag);
        try {
            String debugMessage = "caching response with following cache-info:"
                    + cacheInfo + " " + ((expirationTime - now) / 1000)
                    + " seconds from now.";
            cacheInfo.save();
            if (body != null)
                FileUtil.writeStringToFile(bodyPath, body);
        } catch (IOException e) {
            Logger.logError("Error writing cache for: " + this.urlHash, e);
            deleteCache();
        }

    }

    private void deleteCache() {
        String debugMessage = "deleting cache for: " + url;
        FileUtil.deleteFiles(bodyPath, metaPath);
    }

    /**
     * A cache counts only when both files exist; a lone body or lone metadata file is treated as
     * no cache.
     */
    private boolean isCached() {
        return FileUtil.exists(bodyPath) && FileUtil.exists(metaPath);
    }

    @WorkerThread
    @SneakyThrows
    public CachedResponse fetch() {
        CachedResponse response;

        String debugMessage = "got request for: " + url;

        CacheInfo cacheInfo = null;
        String responseBody = null;

        // A read or load failure deletes both files and continues as if nothing were cached.
        if (isCached()) {
            try {
                cacheInfo = new CacheInfo(metaPath);
                cacheInfo.load();
                responseBody = FileUtil.readFileToString(bodyPath);
            } catch (IOException e) {
                Logger.logError("Could not read from cache, or cache is invalid. deleting cache.");
                deleteCache();
                cacheInfo = null;
                responseBody = null;
            }
        }


        String etag = null;
        if (cacheInfo != null) {
            if (!cacheInfo.isExpired()) {
                // A fresh cache hit carries null headers, so callers see hasHeaders() as false.
                return new CachedResponse(null, responseBody, 200);

            } else {

                if (Logger.isEnabled()) {
                    long now = System.currentTimeMillis();
                    long expirationTime = cacheInfo.getExpirationTime();
                    debugMessage = String.format(Locale.ENGLISH, "cache exists, but expired: %s now is %s (%.1f seconds ago)",
                            expirationTime, now,  ((now - expirationTime) / 1000f));
                }
                // Only an expired entry that has an ETag sends If-None-Match; without one the full
                // body is requested again.
                if (cacheInfo.hasEtag()) {
                    debugMessage = "using etag: " + cacheInfo.getEtag();
                    etag = cacheInfo.getEtag();
                }


            }
        }

        HttpURLConnection connection = null;
        try {

            connection = (HttpURLConnection) new URL(url)
                    .openConnection();

            // A connect or read timeout surfaces as an IOException and reaches the cached-body
            // fallback below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (etag != null)
                connection.setRequestProperty("If-None-Match", etag);

            int code = connection.getResponseCode();

            debugMessage = "Got response: " + code;
            // Only 200 and 304 count as success; any other status is thrown so that it takes the
            // same fallback path as a network error.
            if (code == 304 || code == 200) {

                // A 304 confirms the stored body, which is kept; cacheResponse still runs so the
                // expiry and ETag are refreshed from this response.
                if (code == 304) {
                    responseBody = responseBody;
                } else {
                    // The stream is read in chunks of bufferSize bytes.
                    responseBody = FileUtil.readStreamToString(connection.getInputStream(), new byte[bufferSize]);
                }
                cacheResponse(connection, responseBody);
                response = new CachedResponse(connection.getHeaderFields(), responseBody, code);
            } else {
                throw new IOException("Got error response: " + code);
            }

        } catch (IOException e) {
            Logger.logWarning("Error fetching from the network: " + e.getMessage(), e);
            // A stale cached body is returned as a 200 with null headers.
            if (responseBody != null) {
                // we have a response body, wrap it in a CachedResponse
                response = new CachedResponse(null, responseBody, 200);
            } else {
                String errorMessage = "Failed fetching from the network, and local cache does not exist. :" + e.getMessage();
                Logger.logError("No cached version, " + "Re-throwing the error");
                throw new IOException(errorMessage, e);
            }
        } finally {
            // The connection is released on success, on fallback and on rethrow alike.
            ConnectionUtil.disconnectQuietly(connection);
        }
        return response;
    }

    public void clearCache() {
        deleteCache();
    }

    /**
     * parses the string in the format of: <code>max-age=60, public</code>,
     * max-age is the only field of interest.
     *
     * @param cacheControl value from header
     * @return the max-age value, or 0
     */
    private int parseMaxAge(String cacheControl) {

        if (StringUtils.isNullOrEmpty(cacheControl))
            return 0;

        // "max-age=60, public" splits into "max-age=60" and "public", and the first entry splits
        // on "=" into "max-age" and "60", which gives 60. The first max-age entry found decides
        // the result.
        List<String> entries = StringSplitter.of(",").trim().skipEmpty().split(cacheControl);
        for (String e : entries) {
            // The match is case-sensitive and needs "=" right after the name, so "max-age = 60" is
            // skipped and yields 0.
            if (e.startsWith("max-age=")) {
                List<String> split = StringSplitter.of("=").trim().skipEmpty().split(e);
                if (split.size() != 2) {
                    Logger.logWarning("wrong cache format: " + e);
                    return 0;
                }
                try {
                    // A negative value is accepted and gives an expiry that has already passed.
                    return Integer.valueOf(split.get(1)).intValue();
                } catch (NumberFormatException ex) {
                    Logger.logWarning("wrong cache format: " + e);
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Holds a body and, for network responses only, the header map; when the body came from disk
     * the headers are null.
     */
    public static class CachedResponse {
        private Map<String, List<String>> headers = new HashMap<>();
        private String body;

        // code ignored.
        CachedResponse(Map<String, List<String>> headers, String body, int code) {
            // The field's initial HashMap is replaced by the argument, so a null argument leaves
            // headers null.
            this.headers = headers;
            this.body = body;
        }

        List<String> getHeaderValues(String name) {

            // With no headers an empty list is returned; otherwise the map lookup returns null for
            // a name that is absent.
            if (headers == null)
                return new LinkedList<>();

            return headers.get(name);
        }

        boolean hasHeaders() {
            return headers != null;
        }

        public String getBody() {
            return body;
        }

    }
}
