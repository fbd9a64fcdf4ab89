/*
 * Tests game download, the opening of inner windows and image saving, with the app's domain set to
 * the test server that serves the demo game. open takes the next activity the main one started,
 * checks its class and builds it with that intent. This lets a window's web view and bridge be
 * inspected.
 */
package com.evtalix.h5qp;

import static com.evtalix.h5qp.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * Base64 PNG data, used both for saveImage and for writing a game image file.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
    private MainWebView activity;

    @Before
    public void setUp() throws Exception {
        activity = Start.launch();
        TestServer.use(activity);
    }

    private InsideWebView open(Class<? extends InsideWebView> window) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(window.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(window, intent).setup().get();
    }

    @Test
    public void downloadGameUnpacksRecordsAndTellsPage() throws Exception {
        // A thread named game/demo in downloadQues makes a download of demo count as already
        // queued.
        activity.downloadQues.add(new Thread("game/demo"));
        activity.postMessage("{\"name\":\"downloadGame\",\"callbackId\":1,\"args\":[\"demo\"]}");
        assertEquals(1, activity.downloadQues.size()); // already queued: not fetched again
        activity.downloadQues.clear();
        activity.postMessage("{\"name\":\"downloadGame\",\"callbackId\":1,\"args\":[\"demo\"]}");
        while (!activity.downloadQues.isEmpty()) Thread.sleep(20);
        // answers("") waits for the page's JS call, since postMessage bypassed Start.send.
        assertEquals("nativeCallback(1,{\"msg\":\"\",\"code\":0,\"data\":\"demo\"})", TestServer.answers(""));
        assertTrue(new File(activity.gamePath + "demo/index.html").isFile());
        // getDownloadGameConfig maps each downloaded game to its folder, with a trailing slash.
        assertTrue(call("getDownloadGameConfig", 2, "[]").contains("\"data\":{\"demo\":\"" + activity.gamePath + "demo/\"}"));
        // A game the server lacks answers code 1 with its name as data; answers passes the call's
        // own output straight through because it is not empty.
        assertEquals("nativeCallback(3,{\"msg\":\"游戏下载失败\",\"code\":1,\"data\":\"missing\"})", TestServer.answers(call("downloadGame", 3, "[\"missing\"]")));
    }

    @Test
    public void lifeWindowOpensOnceUntilItReturns() throws Exception {
        // Mode local opens LocalGameWebView on the game's index.html under gamePath.
        call("OpenLifeWindow", 1, "[{\"mode\":\"local\",\"name\":\"demo\"}]");
        InsideWebView game = open(LocalGameWebView.class);
        assertEquals("file://" + activity.gamePath + "demo/index.html", shadowOf(game.webView).getLastLoadedUrl());
        call("OpenLifeWindow", 2, "[{\"mode\":\"live\",\"url\":\"http://127.0.0.1/live.html\"}]");
        // While a life window is open, another request starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A result returned from the game window frees the slot, so the next request opens the
        // live video window.
        shadowOf(activity).receiveResult(new Intent(activity, LocalGameWebView.class), Activity.RESULT_OK, null);
        call("OpenLifeWindow", 3, "[{\"mode\":\"live\",\"url\":\"http://127.0.0.1/live.html\"}]");
        assertEquals("http://127.0.0.1/live.html", shadowOf(open(LiveVideoWebView.class).webView).getLastLoadedUrl());
    }

    @Test
    public void openWindowShowsPageWithExtraData() throws Exception {
        call("OpenWindow", 1, "[\"http://127.0.0.1:18090/page.html\",{\"k\":\"v\"}]");
        InsideWebView window = open(InsideWebView.class);
        assertEquals("http://127.0.0.1:18090/page.html", shadowOf(window.webView).getLastLoadedUrl());
        // The second argument reaches the new window as extra data through its bridge.
        assertEquals("{\"k\":\"v\"}", ((InsideWebView) shadowOf(window.webView).getJavascriptInterface("AndroidBridge")).getExtraData());
    }

    @Test
    public void saveImageFromDataOrGameWithPermission() throws Exception {
        // Neither base64Data nor imgpath is given, so the answer is code 1.
        assertTrue(call("saveImage", 1, "[{}]").contains("\"msg\":\"参数不完整\",\"code\":1"));
        assertTrue(call("saveImage", 2, "[{\"base64Data\":\"" + PNG + "\"}]").contains("\"msg\":\"请允许存储权限后再保存\",\"code\":3"));
        // Without storage permission, it answers code 3 and asks for the permission with request
        // code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage must also be mounted for the save to succeed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(call("saveImage", 3, "[{\"base64Data\":\"" + PNG + "\"}]").contains("\"code\":0"));
        new File(activity.gamePath + "demo").mkdirs();
        Files.write(new File(activity.gamePath + "demo/logo.png").toPath(), Base64.getDecoder().decode(PNG));
        // imgpath is taken relative to gamePath.
        assertTrue(call("saveImage", 4, "[{\"imgpath\":\"demo/logo.png\"}]").contains("\"code\":0"));
        // A path that climbs out of the game folder finds no image and answers code 2.
        assertTrue(call("saveImage", 5, "[{\"imgpath\":\"../../shared_prefs/x.png\"}]").contains("\"msg\":\"没有找到图片\",\"code\":2"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage makes the save fail with code 4.
        assertTrue(call("saveImage", 6, "[{\"base64Data\":\"" + PNG + "\"}]").contains("\"msg\":\"保存图片失败\",\"code\":4"));
    }
}
