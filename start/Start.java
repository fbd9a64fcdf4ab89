/*
 * launch builds and sets up the launcher activity and notes how many JS log lines already exist.
 * send performs one script step, idles the main looper and returns only the log lines added since,
 * advancing that shared counter. call wraps a request in the JSON the page posts. Other tests use
 * these statics, so controller and seen always belong to the latest launch.
 */
package com.evtalix.h5qp;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the app under Robolectric from the manifest's launcher entry, hands each line
 * of the file named by -Dscript to the page bridge as the game page would, and prints every JS call
 * the app makes on the page. "wait N" lets N ms pass with the main looper running; "background" and
 * "foreground" stop and restart the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Used by the background and foreground steps and by the bridge lookup; replaced on each
     * launch.
     */
    public static ActivityController<? extends Activity> controller;
    /**
     * Index of the first JS log entry not yet returned. Every send advances it, so each JS call is
     * returned only once.
     */
    private static int seen;

    public static MainWebView launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Log entries from earlier launches are skipped.
        seen = ShadowLog.getLogsForTag(DynamicBaseWebViewActivity.JS_TAG).size();
        // setup drives the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return (MainWebView) controller.get();
    }

    /** Runs one line of a script; gives the JS calls the app made on the page meanwhile. */
    public static List<String> send(String line) throws Exception {
        if (line.startsWith("wait ")) {
            // Steps of 50 ms of real sleep plus 50 ms of looper time, so background threads
            // progress too: wait 120 takes three steps, 150 ms.
            for (long ms = Long.parseLong(line.substring(5).trim()); ms > 0; ms -= 50) {
                Thread.sleep(50);
                shadowMainLooper().idleFor(Duration.ofMillis(50));
            }
        } else if (line.equals("background")) {
            // Leaves the activity stopped; foreground brings it back through onRestart.
            controller.pause().stop();
        } else if (line.equals("foreground")) {
            controller.restart().resume();
        } else if (!line.trim().isEmpty()) {
            // The bridge is called by reflection, since only its postMessage(String) method is
            // needed.
            Object bridge = shadowOf(((MainWebView) controller.get()).webView).getJavascriptInterface("AndroidBridge");
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, line);
        }
        // Runs whatever the step posted before the log is read.
        shadowMainLooper().idle();
        List<String> calls = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(DynamicBaseWebViewActivity.JS_TAG);
        for (; seen < logs.size(); seen++) {
            calls.add(logs.get(seen).msg);
        }
        return calls;
    }

    /** One request of the page; gives the JS calls it made, one a line. */
    public static String call(String name, int callbackId, String args) throws Exception {
        // Nothing is escaped: name and args go into the JSON as given, so args must already be
        // JSON, for example "[]".
        return String.join("\n", send("{\"name\":\"" + name + "\",\"callbackId\":" + callbackId + ",\"args\":" + args + "}"));
    }

    @Test
    public void run() throws Exception {
        launch();
        // The script path comes from -Dscript; each line is echoed, followed by its JS calls
        // indented.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            System.out.println("> " + line);
            for (String js : send(line)) {
                System.out.println("  " + js);
            }
        }
    }
}
