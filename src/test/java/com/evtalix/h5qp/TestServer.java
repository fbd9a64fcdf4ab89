/*
 * Connects tests to a local StubServer. use starts it once on a free port serving
 * stubs/server/games, resets its key, config and received list, and points the app's domain and
 * the tracker server at it. received and answers poll by letting the main looper run, for up to 50
 * rounds of 100 ms.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.fail;

import com.iqiyi.qilin.trans.common.TrackingConfig;

import java.io.File;

import server.StubServer;

/** The server stand-in for tests: started once, with the demo game; the app's settings point at it. */
public class TestServer {
    /**
     * Static, so the server is started only once per JVM and reused by later tests.
     */
    private static String address;

    public static void use(MainWebView activity) throws Exception {
        if (address == null) {
            // Port 0 lets the system pick a free port, which is then read back from the server's
            // address.
            address = "http://127.0.0.1:" + StubServer.start(0, new File("stubs/server/games")).getAddress().getPort();
        }
        // Each test starts with the server sharing the tracker's config key and an empty config.
        StubServer.key = TrackingConfig.getConfigKey();
        StubServer.config = "{}";
        StubServer.received.clear();
        activity.appConfig.put("domain", address);
        TrackingConfig.settings.put("trackServer", address);
    }

    /** How many requests the server got that contain part, after waiting up to 5 s for at least one. */
    public static int received(String part) throws Exception {
        for (int i = 0; i < 50; i++) {
            int count = (int) StubServer.received.stream().filter(got -> got.contains(part)).count();
            if (count > 0) return count;
            // Waits by running the main looper, so the app's scheduled work goes on; JS calls that
            // appear meanwhile are consumed and dropped.
            Start.send("wait 100");
        }
        return 0;
    }

    /** got, the JS calls a request already gave; if none, those the app makes on the page within 5 s, one a line. */
    public static String answers(String got) throws Exception {
        // Stops at the first round that brings any call and joins all of that round's calls.
        for (int i = 0; i < 50 && got.isEmpty(); i++) got = String.join("\n", Start.send("wait 100"));
        return got;
    }

    public static void awaitReceived(String part) throws Exception {
        if (received(part) == 0) fail("server did not get " + part + " in " + StubServer.received);
    }
}
