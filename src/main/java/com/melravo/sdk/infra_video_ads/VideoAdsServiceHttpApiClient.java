/*
 * Sends HTTP requests to a versioned REST path under a base URL and passes the session token in a
 * request header. Each endpoint method builds its path and calls sendRequest, which opens a
 * connection, reads the body and compares the status with the one that call expects. A status
 * mismatch is raised as an IOException. startView also parses the JSON reply for a view token,
 * while the three view-ending calls expect 204 and ignore the body.
 */
package com.melravo.sdk.infra_video_ads;

import com.melravo.sdk.common.FileUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class VideoAdsServiceHttpApiClient {
    private enum Method {GET, POST};
    /**
     * Placed between the base URL and every endpoint path. For example, base "b" and path
     * "views/T/cancel" give "b/public/v1/views/T/cancel".
     */
    private String apiVersionPath = "public/v1/";
    private String baseUrl;

    VideoAdsServiceHttpApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * A malformed body or a missing field is turned into an IOException that carries the raw body,
     * so callers handle a single exception type.
     */
    private String extractJsonField(String fieldName, String json) throws IOException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString(fieldName);
        } catch (JSONException e) {
            throw new IOException("Invalid response: " + json);
        }
    }

    String getPlacements(String sessionToken, String[] types) throws IOException {
        // Each type becomes its own repeated query parameter, URL-encoded as UTF-8. For example,
        // {"a b", "c"} gives "&types=a+b&types=c", and an empty array gives an empty query.
        StringBuilder typesQuery = new StringBuilder();
        for (String type: types) {
            typesQuery.append("&types=");
            typesQuery.append(URLEncoder.encode(type, "UTF-8"));
        }
        return sendRequest(sessionToken, "placements?" + typesQuery, Method.GET, 200);
    }

    String startView(String sessionToken, String placementId) throws IOException {
        // Encoded because the id becomes a path segment.
        String encodedPlacementId = URLEncoder.encode(placementId, "UTF-8");
        String resultJson = sendRequest(sessionToken, "placements/" + encodedPlacementId + "/view", Method.POST , 200);
        return extractJsonField("viewToken", resultJson);
    }

    void cancelView(String sessionToken, String viewToken) throws IOException {
        sendRequest(sessionToken, "views/" + viewToken + "/cancel", Method.POST , 204);
    }

    void completeView(String sessionToken, String viewToken) throws IOException {
        sendRequest(sessionToken, "views/" + viewToken + "/complete", Method.POST , 204);
    }

    void errorView(String sessionToken, String viewToken) throws IOException {
        sendRequest(sessionToken, "views/" + viewToken + "/error", Method.POST , 204);
    }

    private String sendRequest(String sessionToken, String path, Method method, int expectedStatus) throws IOException {
        // A slash is added only when the base lacks one, so "b" and "b/" both produce
        // "b/public/v1/...".
        String urlString = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + apiVersionPath + path;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Sixty seconds are allowed to connect. No read timeout is set here.
            connection.setConnectTimeout(60 * 1000);
            connection.setRequestProperty("Content-Type", "application/json");
            // The session token travels as a custom header named sessionToken.
            connection.setRequestProperty("sessionToken", sessionToken);
            if (method == Method.POST)
                connection.setDoOutput(true);
            // Sends the request and reads the status line.
            int responseCode = connection.getResponseCode();
            String message = "RESPONSE: " + responseCode + " REQUEST: " + urlString;

            BufferedInputStream httpResult = new BufferedInputStream(connection.getInputStream());

            String responseBody = FileUtil.readStreamToString(httpResult, new byte[1024]);
            httpResult.close();
            // The body is read before the status check so the error can include it. For example,
            // getting 200 when 204 was expected throws with the returned body in the message.
            if (responseCode != expectedStatus) {
                throw new IOException("ERROR posting to server, got code: " + responseCode + " expected: " + expectedStatus + " response: " + responseBody);
            }
            return responseBody;
        } finally {
            // Runs both on success and when an IOException is thrown, so the connection is
            // released either way.
            if (connection != null)
                connection.disconnect();
        }
    }
}
