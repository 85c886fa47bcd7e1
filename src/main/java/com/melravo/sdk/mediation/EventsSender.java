/*
 * Collects analytics events in memory, batches them into JSON files in the app's files directory
 * and uploads those files to an events URL taken from the mediation instructions. Callers build an
 * Event and pass it to enqueue, which stamps shared attributes and puts it on an unbounded queue.
 * A timer drains the queue every 5 seconds and writes one "pe_" file per non-empty batch. A second
 * timer scans "pe_" files every 8 seconds, deletes files older than seven days and posts the rest.
 * Both timer tasks read appContext, so init must run before they fire.
 */
package com.melravo.sdk.mediation;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.DebugConfig;
import com.melravo.sdk.common.FileUtil;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.common.UserIdProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class EventsSender {

    /**
     * The static field holds the application context set in init, not an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static final EventsSender instance = new EventsSender();
    private Gson gson = new Gson();

    /**
     * Turns a flat array of alternating keys and values into a map, for example {"di", "x", "pv",
     * 3} gives {di=x, pv=3}. A null array gives an empty map. Each key slot is cast to String, so
     * a non-String key throws ClassCastException.
     */
    private static Map<String, Object> toMap(Object[] keyValuePairs) {
        if (keyValuePairs == null) {
            return new HashMap<>();
        }

        int len = keyValuePairs.length;
        if (len % 2 != 0) {
            String err = "keyValuePairs must be even: " + Arrays.toString(keyValuePairs);
        }
        // Sized for the number of pairs, which is half the array length.
        Map<String, Object> result = new HashMap<>(len / 2);
        for (int i = 0; i < len; i += 2) {
            // Expect the keys to be strings
            result.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return result;
    }

    /**
     * Each constant carries a one-letter short id that getShortId returns.
     */
    public enum EventContext implements Proguard.Keep {
        PLACEMENT("P"),
        SHARED_AD_UNIT("S"),
        AD_NETWORK("N");
        private final String shortId;

        EventContext(String shortId) {
            this.shortId = shortId;
        }

        public String getShortId() {
            return shortId;
        }
    }

    /**
     * The event name is stored under the attribute key "en", next to the caller's attributes, in
     * one map that the flush task serializes with Gson.
     */
    public static class Event {
        public Event(String eventName, Object... keyValuePairs) {
            // "en" is written first, so a caller pair that uses the key "en" replaces the event
            // name.
            setAttribute("en", eventName);
            attributes.putAll(toMap(keyValuePairs));
        }

        public Event(String eventName, Map<String, Object> defaultAttributes, Object... keyValuePairs) {
            setAttribute("en", eventName);
            attributes.putAll(toMap(keyValuePairs));
            // Default attributes are added last and so win over pairs with the same key. A null
            // map makes HashMap.putAll throw NullPointerException.
            attributes.putAll(defaultAttributes);
        }

        /**
         * Field initializers run before the constructor body whatever their position, so
         * attributes is already non-null when the constructors call setAttribute.
         */
        private HashMap<String, Object> attributes = new HashMap<>();

        private boolean hasAttribute(String key) {
            return attributes.containsKey(key);
        }

        private void setAttribute(String key, Object value) {
            attributes.put(key, value);
        }
    }

    public static EventsSender getInstance() {
        return instance;
    }

    /**
     * Only the application context is kept, so no Activity is held by the static field.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Thread-safe and unbounded: callers offer events on their own threads while the flush task
     * polls them on the flush timer's thread.
     */
    BlockingQueue<Event> eventQueue = new LinkedBlockingDeque<>();

    /**
     * Runs after all field initializers, so flushTimer, pendingTimer, flushTask and
     * pendingFilesTask are set by this point even though they are declared further down. Each
     * Timer has its own thread, so flushing and uploading never block each other. Timer.schedule
     * with a period uses fixed-delay repetition.
     */
    private EventsSender() {
        flushTimer.schedule(new TimerTask() {
            @Override public void run() {
                flushTask.run();
            }
        }, new Date(System.currentTimeMillis() + 5000) /* First run is always 5k ahead*/ , 5000);

        pendingTimer.schedule(new TimerTask() {
            @Override public void run() {
                pendingFilesTask.run();
            }
        }, new Date(System.currentTimeMillis() + 8000) /* First run is always 8k ahead */ , 1000 * 8);
    }

    /**
     * Overwrites the reserved keys v, ts, event_category, pi and eu on every event, so values the
     * caller set under those keys are lost. The user id "u" is added later, at flush time.
     */
    public void enqueue(Event event) {
        if (appContext != null) {
            if (event.hasAttribute("v") || event.hasAttribute("ts") || event.hasAttribute("event_category") ||
                    event.hasAttribute("pi") || event.hasAttribute("u") || event.hasAttribute("eu")) {
                // Reserved attributes are overwritten below
            }
        }
        event.setAttribute("v", 1);
        // The timestamp records when the event was queued, not when it was sent.
        event.setAttribute("ts", System.currentTimeMillis());
        event.setAttribute("event_category", "marketing_pam");
        // Pam.getAppId stays null until Pam.init has run, so events queued earlier carry a null
        // "pi".
        event.setAttribute("pi", Pam.getAppId());
        event.setAttribute("eu", Pam.getUserId());
        // Offer on this unbounded deque does not block.
        eventQueue.offer(event);
    }

    private Timer flushTimer = new Timer();
    private Timer pendingTimer = new Timer();

    private Runnable flushTask = new Runnable() {

        @Override
        public void run() {
            // The user id is read once per run, before the queue is drained, and the same value is
            // applied to every event in the batch.
            String userId = UserIdProvider.awaitUserId();
            List<Event> events = new ArrayList<>();
            // Drains the queue until poll returns null. Events queued during the drain join this
            // batch.
            while (true) {
                Event poll = eventQueue.poll();
                if (poll == null) {
                    break;
                }
                events.add(poll);
            }
            // An empty drain writes no file.
            if (!events.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (Event event : events) {
                    event.setAttribute("u", userId);
                    String attributeJson = gson.toJson(event.attributes);
                    sb.append(attributeJson).append(",");
                }
                // Drops the trailing comma. At least one event is in the list, so a comma is there
                // to drop: two events build "[{a},{b}," and end as "[{a},{b}]".
                sb.setLength(sb.length() - 1);
                sb.append("]");

                try {
                    long now = System.currentTimeMillis();
                    // The batch is written under a "pam_temp_" name and then renamed to "pe_" with
                    // the same timestamp. The pending-files task only lists "pe_" names, so it
                    // never reads a file that is still being written.
                    File pamTempFile = new File(appContext.getFilesDir(), "pam_temp_" + now);
                    File peFile = new File(appContext.getFilesDir(), "pe_" + now);

                    String msg = "Writing: " + peFile.getName();
                    FileUtil.writeStringToFile(pamTempFile.getAbsolutePath(), sb.toString());
                    FileUtil.renameFile(pamTempFile, peFile);
                } catch (IOException e) {
                    // The drained events are not put back on the queue when writing fails.
                    CrashReporter.getInstance().recordException(e);
                }
            }
        }


    };

    private Runnable pendingFilesTask = new Runnable() {
        @Override public void run() {
            // Only files named with the "pe_" prefix are picked up. Temporary "pam_temp_" files
            // are skipped.
            File[] pendingFiles = appContext.getFilesDir().listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith("pe_");
                }
            });

            // One 512-byte buffer is shared by the reads of all files in this run.
            byte[] buffer = new byte[512];

            if (pendingFiles.length > 0) {
                String foundMsg = "Found " + pendingFiles.length + " pending files.";
                for (File file : pendingFiles) {
                    String absolutePath = null;
                    try {
                        // The age is measured from lastModified. Files older than seven days are
                        // deleted unsent.
                        if (System.currentTimeMillis() - file.lastModified() > TimeUnit.DAYS.toMillis(7)) {
                            String deleteMsg = "Deleting stale file: " + file.getName();
                            file.delete();
                        } else if (fetchEventsUrl() != null) {
                            if (NetworkUtils.isConnected(appContext)) {
                                absolutePath = file.getAbsolutePath();
                                String sendMsg = "Sending events from: " + absolutePath;
                                String stringEvents = FileUtil.readFile(absolutePath, buffer);
                                // Only content that starts with "[" and ends with "]" is posted.
                                // Other files are logged and stay until the seven-day age check
                                // deletes them.
                                if (stringEvents.startsWith("[") && stringEvents.endsWith("]")) {
                                    postEvents(stringEvents);
                                    // Reached only when postEvents returns normally. A non-200
                                    // response throws IOException, which skips the delete, so the
                                    // file is retried on the next run. postEvents also returns
                                    // normally when sending is disabled in DebugConfig, and the
                                    // file is deleted then too.
                                    FileUtil.deleteFile(absolutePath);
                                } else {
                                    CrashReporter.getInstance().log("Corrupt PE file found");
                                }
                            }
                        }
                    } catch (IOException e) {
                        Logger.logError("Failed sending events. ", e);
                    }
                }
            }
        }
    };

    /**
     * Any Throwable from loading the instructions, and a missing URL, both give null.
     */
    @Nullable
    private String fetchEventsUrl() {
        String url = null;
        try {
            url = MediationInstructionsManager.getInstance().getInstructions().getEventsUrl();
        } catch (Throwable t) {
            // ignore
        }
        return url;
    }

    @WorkerThread
    private void postEvents(String events) throws IOException {
        String urlString = fetchEventsUrl();
        if (urlString == null) {
            return;
        }

        // With sending disabled, the method returns without error, so the caller treats the batch
        // as handled.
        if (DebugConfig.isEventsSendingEnabled()) {
            String msg = "Sending: " + events;
        } else {
            return;
        }
        HttpURLConnection con = null;
        try {

            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(60000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);
            // The declared length is the UTF-8 byte count, not the character count. For example,
            // "é" is one char but two bytes, and a wrong length would make the stream fail.
            con.setFixedLengthStreamingMode(events.getBytes("UTF-8").length);
            // send the request
            OutputStream out = new BufferedOutputStream(con.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(events);
            writer.flush();
            // Closing the writer also closes the buffered stream and the connection's output
            // stream under it.
            writer.close();

            // Reading the response code completes the request. For codes of 400 and above,
            // getInputStream on the next line throws IOException, so the explicit check only
            // covers other codes that are not 200.
            final int responseCode = con.getResponseCode();
            InputStream responseFromServer = con.getInputStream();
            responseFromServer.close();
            if (responseCode != 200) {
                throw new IOException("ERROR posting to server, got code: " + responseCode);
            }
        } finally {
            if (con != null) {
                // Runs on both success and failure, so the connection is released even when the
                // post throws.
                con.disconnect();
            }
        }
    }
}
