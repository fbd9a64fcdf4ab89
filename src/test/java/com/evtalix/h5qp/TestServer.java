package com.evtalix.h5qp;

import static org.junit.Assert.fail;

import com.iqiyi.qilin.trans.common.TrackingConfig;

import java.io.File;
import java.util.List;

import server.StubServer;

/** The server stand-in for tests: started once, with the demo game; the app's settings point at it. */
public class TestServer {
    private static String address;

    public static void use(MainWebView activity) throws Exception {
        if (address == null) {
            address = "http://127.0.0.1:" + StubServer.start(0, new File("stubs/server/games")).getAddress().getPort();
        }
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
            Start.send("wait 100");
        }
        return 0;
    }

    /** The JS calls the app made on the page, after waiting up to 5 s for at least one. */
    public static List<String> answers() throws Exception {
        List<String> calls = Start.send("wait 0");
        for (int i = 0; i < 50 && calls.isEmpty(); i++) calls = Start.send("wait 100");
        return calls;
    }

    public static void awaitReceived(String part) throws Exception {
        if (received(part) == 0) fail("server did not get " + part + " in " + StubServer.received);
    }
}
