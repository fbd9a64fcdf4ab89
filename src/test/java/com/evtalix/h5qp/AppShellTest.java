/*
 * Checks the app shell under Robolectric. Each test launches the main activity through Start and
 * sends page requests with Start.call. It compares the nativeCallback strings the app writes back,
 * each carrying the callback id, msg, code and data. assertExits is also used by other tests for
 * requests that must end the process.
 */
package com.evtalix.h5qp;

import static com.evtalix.h5qp.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Built fresh for every test by setUp; Start keeps its controller for later steps.
     */
    private MainWebView activity;

    @Before
    public void setUp() throws Exception {
        activity = Start.launch();
    }

    /** Runs a page request that must end the process through System.exit. */
    public static void assertExits(String name, String args) throws Exception {
        // The previous manager is put back in finally so the blocking manager does not outlive
        // this call.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every permission, so only exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit(status) into an exception carrying the status, so the test JVM
                // keeps running.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call(name, 1, args);
            // Reached only if the call returned without exiting; fail throws an AssertionError,
            // which is not an Exception, so the catch below lets it through.
            fail("no System.exit");
        } catch (Exception e) {
            // The exit can arrive wrapped, for instance in the InvocationTargetException from the
            // reflective bridge call in Start.send, so the innermost cause is checked.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("exit 0", cause.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void launchShowsLoadingPageOverGamePageWithBridge() {
        // The game page loads behind a loading page and stays invisible until gameReady.
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("file:///android_asset/loading.html", shadowOf(activity.loadingWebView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("AndroidBridge"));
    }

    @Test
    public void appInformationAnswersFromConfigAndPackage() throws Exception {
        // Each pair is a request name and the data expected in its success answer: strings come
        // quoted, while numbers and booleans come bare.
        String[][] answers = {{"getVersion", "\"1.0\""}, {"getDeviceType", "\"android\""},
                {"getSupportedLoginType", "\"suye,wx\""}, {"getSupportedPayType", "\"suye,alipay,wx\""},
                {"getSupportedShareType", "\"wx\""}, {"getParticleDownloadEnabled", "true"}, {"getSDK", "\"suye\""},
                {"getAgentId", "1001"}, {"getSuperAgentId", "1"}, {"getDomain", "\"http://127.0.0.1:18090\""},
                {"getMark", "\"h5qp\""}, {"getAppVer", "\"1.0.0\""}};
        for (String[] answer : answers) {
            // The same callback id 3 is used for every request, since each answer is compared on
            // its own.
            assertEquals("nativeCallback(3,{\"msg\":\"\",\"code\":0,\"data\":" + answer[1] + "})", call(answer[0], 3, "[]"));
        }
        assertTrue(call("getAppConfig", 4, "[]").contains("\"configKey\":\"h5qpTrackKey2026\""));
        String bundle = call("getBundleAndAppname", 5, "[]");
        assertTrue(bundle, bundle.contains("\"bundleid\":\"com.evtalix.h5qp\"") && bundle.contains("\"appname\":\"H5棋牌\""));
        assertTrue(call("getSafeInset", 6, "[]").contains("\"safeInsetLeft\":0"));
    }

    @Test
    public void unknownNameAnswersFunctionNotFound() throws Exception {
        // An unknown name answers code -1 with empty data.
        assertEquals("nativeCallback(7,{\"msg\":\"未找到该函数\",\"code\":-1,\"data\":\"\"})", call("noSuchCall", 7, "[]"));
    }

    @Test
    public void gameReadyRemovesLoadingPage() throws Exception {
        call("gameReady", 0, "[]");
        // The loading view is released to null and the game page becomes visible.
        assertNull(activity.loadingWebView);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void vibratingAlertVibrates500ms() throws Exception {
        call("vibratingAlert", 0, "[]");
        assertEquals(500, shadowOf(activity.vibrator).getMilliseconds());
    }

    @Test
    public void clipboardGivesBackWhatWasSetAndEmptyIsAnError() throws Exception {
        // Before anything is set, the clipboard answers code 2; after SetClipboard, the text comes
        // back with type text.
        assertTrue(call("GetClipboard", 1, "[]").contains("\"msg\":\"剪贴板没有数据\",\"code\":2"));
        assertTrue(call("SetClipboard", 2, "[\"hello\"]").contains("\"code\":0"));
        assertTrue(call("GetClipboard", 3, "[]").contains("\"data\":{\"type\":\"text\",\"value\":\"hello\"}"));
    }

    @Test
    public void systemBrowserAndMissingClient() throws Exception {
        call("OpenSystemBrowser", 1, "[\"http://127.0.0.1/news\"]");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/news", intent.getDataString());
        call("OpenClient", 2, "[\"wechat\"]");
        // No client app is installed under Robolectric, so OpenClient shows a toast instead of
        // starting the app.
        assertEquals("手机未安装微信，请安装后使用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitClosesGameAndShutdownEndsProcess() throws Exception {
        call("exit", 0, "[]");
        // exit only finishes the activity. shutdownApp starts the home intent and then ends the
        // process with status 0.
        assertTrue(activity.isFinishing());
        assertExits("shutdownApp", "[]");
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
