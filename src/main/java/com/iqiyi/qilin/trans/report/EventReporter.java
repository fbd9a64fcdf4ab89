/*
 * Sends tracking events and raw uploads to the server set in TrackingConfig. report queues work on
 * a single-thread executor, so events go out one at a time in call order and never on the caller's
 * thread. post does the blocking HTTP and is also used directly by LogUploadTask. A non-empty
 * answer to /report is stored in LocalStore as the encrypted config.
 */
package com.iqiyi.qilin.trans.report;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.StringUtils;
import com.iqiyi.qilin.trans.common.TrackingConfig;
import com.iqiyi.qilin.trans.storage.LocalStore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts events to the tracking server, one at a time off the main thread, and keeps the encrypted
 * config that the server answers with.
 */
public class EventReporter {
    /**
     * One instance per process, created when the class loads.
     */
    private static final EventReporter instance = new EventReporter();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static EventReporter getInstance() {
        return instance;
    }

    /**
     * @param urgent kept for callers; every event is sent at once
     */
    public void report(final String event, final JSONObject extra, boolean urgent) {
        executor.execute(() -> {
            try {
                // Copies extra through its string form, so the caller's object is left untouched
                // and null gives an empty object; e.g. {"uid":7} for login becomes
                // {"uid":7,"event":"login","time":...,"app":<package>}.
                JSONObject body = new JSONObject(extra == null ? "{}" : extra.toString());
                body.put("event", event);
                body.put("time", System.currentTimeMillis());
                body.put("app", TrackingConfig.context.getPackageName());
                String config = post("/report", body.toString().getBytes("UTF-8"));
                // An empty answer keeps the stored config.
                if (StringUtils.isNotEmpty(config)) {
                    LocalStore.getInstance().setEncryptedConfig(config);
                }
                Logger.info("report " + event + " done");
            } catch (Exception e) {
                // Failures are only logged; the event is not retried.
                Logger.error("report " + event + " error: " + e);
            }
        });
    }

    /**
     * Posts data to a path of the tracking server and gives back its answer; throws unless it is 200.
     */
    public static String post(String path, byte[] data) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(TrackingConfig.getServer() + path).openConnection();
        // 10 s limits for connecting and for reading each.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // Output on makes HttpURLConnection send a POST.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
        }
        // Anything but 200 throws, so report then stores no config.
        if (conn.getResponseCode() != 200) {
            throw new Exception("server answered " + conn.getResponseCode());
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            // Copies the body in 4 KB chunks until the stream ends.
            for (int n; (n = in.read(buf)) > 0; ) answer.write(buf, 0, n);
        }
        // Trimmed, so a body of only whitespace counts as empty for isNotEmpty.
        return answer.toString("UTF-8").trim();
    }
}
