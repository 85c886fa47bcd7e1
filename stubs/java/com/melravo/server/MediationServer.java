// Stand-in for the PAM servers that com.melravo.sdk talks to: the mediation server (GET /mi, the
// mediation instructions that the run gives it, with ETag, Cache-Control and X-piq-country), the
// reward callback (POST /reward, answered "PAM-OK"), the events endpoint (POST /events) and the
// video ads service (public/v1/placements, placements/{id}/view, views/{token}/complete|cancel|error).
// It listens on 127.0.0.1 only; a run points the SDK at it with the system property "melravo.server".
package com.melravo.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class MediationServer {
    private final HttpServer server;
    private volatile String instructions = "{}";
    private volatile int maxAgeSeconds;
    private volatile String country;
    private volatile boolean failing;
    private volatile int instructionsRequests;
    private final List<String> rewards = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** Video ads service placements: id -> type. */
    private final Map<String, String> placements = new LinkedHashMap<>();
    /** Video ads service views: token -> placement id. */
    private final Map<String, String> views = new LinkedHashMap<>();
    private final List<String> viewCalls = new CopyOnWriteArrayList<>();

    public MediationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The mediation instructions JSON served at /mi, with max-age in seconds (0: none). */
    public void setInstructions(String json, int maxAgeSeconds) {
        this.instructions = json;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    /** Sent as X-piq-country with the instructions when set. */
    public void setCountry(String country) {
        this.country = country;
    }

    /** While failing, every request is answered 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized void addVideoPlacement(String id, String type) {
        placements.put(id, type);
    }

    /** Requests that reached /mi, 304s included. */
    public int getInstructionsRequests() {
        return instructionsRequests;
    }

    /** The form bodies posted to /reward. */
    public List<String> getRewards() {
        return new ArrayList<>(rewards);
    }

    /** The JSON arrays posted to /events. */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /** Video ads service calls in arrival order, e.g. "view rv1", "complete rv1". */
    public List<String> getViewCalls() {
        return new ArrayList<>(viewCalls);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            if (failing) {
                send(ex, 500, "failing", null);
            } else if (path.equals("/mi")) {
                instructions(ex);
            } else if (path.equals("/reward") && ex.getRequestMethod().equals("POST")) {
                rewards.add(body);
                send(ex, 200, "PAM-OK", "text/plain");
            } else if (path.equals("/events") && ex.getRequestMethod().equals("POST")) {
                events.add(body);
                send(ex, 200, "", null);
            } else if (path.startsWith("/public/v1/")) {
                videoAds(ex, path.substring("/public/v1/".length()));
            } else {
                send(ex, 404, "not found", null);
            }
        } finally {
            ex.close();
        }
    }

    private void instructions(HttpExchange ex) throws IOException {
        instructionsRequests++;
        String json = instructions;
        String etag = "\"" + Integer.toHexString(json.hashCode()) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (maxAgeSeconds > 0) ex.getResponseHeaders().set("Cache-Control", "max-age=" + maxAgeSeconds + ", public");
        if (country != null) ex.getResponseHeaders().set("X-piq-country", country);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
        } else {
            send(ex, 200, json, "application/json");
        }
    }

    private synchronized void videoAds(HttpExchange ex, String path) throws IOException {
        String session = ex.getRequestHeaders().getFirst("sessionToken");
        if (session == null || session.isEmpty()) {
            send(ex, 401, "{\"error\":\"no session\"}", "application/json");
            return;
        }
        String[] parts = path.split("/");
        // Methods are not checked: the client marks its view calls as POST only through doOutput,
        // which the JDK's HttpURLConnection sends as GET when no body is written.
        if (parts.length == 1 && parts[0].equals("placements")) {
            List<String> types = new ArrayList<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("types=")) types.add(URLDecoder.decode(pair.substring(6), "UTF-8"));
            }
            List<Map<String, String>> result = new ArrayList<>();
            for (Map.Entry<String, String> p : placements.entrySet()) {
                if (types.isEmpty() || types.contains(p.getValue())) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("id", p.getKey());
                    item.put("type", p.getValue());
                    result.add(item);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("placements", result);
            send(ex, 200, new Gson().toJson(answer), "application/json");
        } else if (parts.length == 3 && parts[0].equals("placements") && parts[2].equals("view")
                && placements.containsKey(URLDecoder.decode(parts[1], "UTF-8"))) {
            String placement = URLDecoder.decode(parts[1], "UTF-8");
            String token = UUID.randomUUID().toString();
            views.put(token, placement);
            viewCalls.add("view " + placement);
            send(ex, 200, "{\"viewToken\":\"" + token + "\"}", "application/json");
        } else if (parts.length == 3 && parts[0].equals("views") && views.containsKey(parts[1])
                && (parts[2].equals("complete") || parts[2].equals("cancel") || parts[2].equals("error"))) {
            viewCalls.add(parts[2] + " " + views.get(parts[1]));
            ex.sendResponseHeaders(204, -1);
        } else {
            send(ex, 404, "{\"error\":\"not found\"}", "application/json");
        }
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
