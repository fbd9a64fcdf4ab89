/*
 * Tests the usage tracker end to end. Each test sets a TrackingConfig setting in seconds and
 * launches the app on the test server. It then drives the app with Start.send waits and background
 * or foreground steps, and checks which events the server received. setUp sets the last upload
 * time to now, and the hot start test sets it to 0.
 */
package com.evtalix.h5qp;

import static com.evtalix.h5qp.Start.send;
import static com.evtalix.h5qp.TestServer.awaitReceived;
import static com.evtalix.h5qp.TestServer.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.iqiyi.qilin.trans.common.TrackingConfig;
import com.iqiyi.qilin.trans.storage.LocalStore;
import com.iqiyi.qilin.trans.usage.AppUsageTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Before
    public void setUp() throws Exception {
        AppUsageTracker.setLastUploadTime(System.currentTimeMillis());
    }

    private void launch(String setting, int seconds) throws Exception {
        TrackingConfig.settings.put(setting, seconds);
        TestServer.use(Start.launch());
    }

    @Test
    public void durationAfterForegroundPassesMonitorInterval() throws Exception {
        // Foreground time is monitored every 3 s in this test.
        launch("monitorSeconds", 3);
        send("wait 1200");
        send("background");
        send("foreground");
        // 1.2 s in the foreground is below the 3 s interval, so no duration event has been sent
        // yet.
        assertEquals(0, StubServer.received.stream().filter(got -> got.contains("duration")).count());
        // About 3.2 s of foreground time in all passes the interval, so the next background sends
        // a duration event.
        send("wait 2000");
        send("background");
        awaitReceived("\"event\":\"duration\"");
        // Exactly one request carries total_time.
        assertEquals(1, received("\"total_time\""));
        awaitReceived("\"interval_time\"");
    }

    @Test
    public void hotStartAtMostOnceIn30s() throws Exception {
        launch("monitorSeconds", 0);
        // A last upload time of 0 lets the next foreground count as a hot start.
        AppUsageTracker.setLastUploadTime(0);
        send("background");
        send("foreground");
        send("background");
        send("foreground");
        awaitReceived("{\"cold_start\":\"0\",\"event\":\"start_app\"");
        send("wait 300");
        // Two foregrounds within 30 s send start_app only once.
        assertEquals(1, received("start_app"));
    }

    @Test
    public void heartbeatWhileInForeground() throws Exception {
        launch("heartbeatSeconds", 1);
        send("wait 1100");
        // heartbeatSeconds 1 gives interval_time 1000 after about 1.1 s in the foreground.
        awaitReceived("{\"interval_time\":\"1000\",\"total_time\"");
    }

    @Test
    public void logsUploadedThenDeletedAndRetriedAfterFailure() throws Exception {
        launch("logUploadSeconds", 1);
        String server = TrackingConfig.getServer();
        // Port 1 on the loopback makes the first upload fail, so the logs stay on disk.
        TrackingConfig.settings.put("trackServer", "http://127.0.0.1:1");
        send("wait 1100");
        send("background");
        send("wait 300");
        TrackingConfig.settings.put("trackServer", server);
        send("foreground");
        send("background");
        // With the real server back, the next background uploads the logs.
        awaitReceived("/log ");
        send("wait 300");
        for (File log : LocalStore.getInstance().getLogs()) {
            // Uploaded logs are deleted, so no remaining file still holds the foreground line.
            assertFalse(new String(Files.readAllBytes(log.toPath())).contains("App enter foreground"));
        }
    }

    @Test
    public void serverConfigIsUsedAndBadOneLeavesDefaults() throws Exception {
        launch("heartbeatSeconds", 0);
        // The server config is fetched along with the register event, and its hbi of 1 brings
        // heartbeats every 1000 ms.
        StubServer.config = "{\"hbi\":1,\"mbi\":1,\"uli\":1}";
        Start.call("usrReg", 1, "[]");
        awaitReceived("register");
        send("wait 200");
        send("background");
        send("foreground");
        send("wait 1100");
        awaitReceived("{\"interval_time\":\"1000\"");
        // With a key the app does not share, the config is not used, heartbeatSeconds 0 stays, and
        // no heartbeat is sent.
        StubServer.key = "another-key-0123";
        StubServer.received.clear();
        Start.call("usrReg", 1, "[]");
        awaitReceived("register");
        send("wait 300");
        StubServer.received.clear();
        send("background");
        send("foreground");
        send("wait 1100");
        assertEquals(0, StubServer.received.stream().filter(got -> got.contains("heartbeat")).count());
    }
}
