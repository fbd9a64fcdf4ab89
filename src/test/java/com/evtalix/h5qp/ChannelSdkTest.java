/*
 * Tests the page's Unified requests against the channel SDK object activity.m3rdParty and the
 * KLSDK class: login, pending and timeout handling, logout, role data, payment, exit, and requests
 * that cannot be served. ThirdParty keeps a single pending callback id, and its methods are also
 * called directly here. Its first timer task is fired by reflection instead of waiting for it.
 */
package com.evtalix.h5qp;

import static com.evtalix.h5qp.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.ddtsdk.KLSDK;
import com.ddtsdk.model.data.RoleData;
import com.evtalix.h5qp.plugin.ThirdParty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    /**
     * Answer prefix for requests that this build or channel cannot serve.
     */
    private static final String NOT_SUPPORTED = "\"msg\":\"当前版本不支持该功能\",\"code\":-1";
    private MainWebView activity;

    @Before
    public void setUp() throws Exception {
        activity = Start.launch();
    }

    /**
     * Runs the first scheduled timeout task at once. timerTasks is private, so it is read by
     * reflection; the call throws if no task was scheduled.
     */
    private void fireTimeout(ThirdParty party) throws Exception {
        Field tasks = ThirdParty.class.getDeclaredField("timerTasks");
        tasks.setAccessible(true);
        ((List<TimerTask>) tasks.get(party)).get(0).run();
    }

    @Test
    public void loginAnswersTheSdkUser() throws Exception {
        String answer = call("UnifiedLogin", 1, "[{\"channel\":\"suye\"}]");
        // Expects uid guest10086, a numeric time, a word-character token and a session id made of
        // s plus digits.
        assertTrue(answer, answer.matches("nativeCallback\\(1,\\{\"msg\":\"\",\"code\":0,\"data\":\\{\"uid\":\"guest10086\",\"time\":\"\\d+\",\"token\":\"\\w+\",\"sessid\":\"s\\d+\"}}\\)"));
    }

    @Test
    public void secondLoginWhilePendingAndTimeout() throws Exception {
        // postMessage bypasses Start.send, so the answer to request 1 stays unread in the log and
        // is returned by the next call together with the answer to request 2.
        activity.postMessage("{\"name\":\"UnifiedLogin\",\"callbackId\":1,\"args\":[{\"channel\":\"suye\"}]}");
        String answers = call("UnifiedLogin", 2, "[{\"channel\":\"suye\"}]");
        assertTrue(answers, answers.startsWith("nativeCallback(2,{\"msg\":\"当前尚有操作未完成，请稍后再试\",\"code\":1"));
        assertTrue(answers, answers.contains("nativeCallback(1,{\"msg\":\"\",\"code\":0,\"data\":{\"uid\""));
        // The timeout answers whatever callback id is pending when it fires, here 5, with code 99.
        activity.m3rdParty.setCallbackId(5);
        fireTimeout(activity.m3rdParty);
        assertEquals("nativeCallback(5,{\"msg\":\"第三方接口调用超时\",\"code\":99,\"data\":\"\"})", Start.send("wait 0").get(0));
    }

    @Test
    public void logoutSwitchesAccountAndTellsPage() throws Exception {
        // Logout answers with a thirdPartyLogout call instead of a nativeCallback.
        assertEquals("thirdPartyLogout({})", call("UnifiedLogout", 1, "[]"));
    }

    @Test
    public void sendUserInfoHandsRoleToSdk() throws Exception {
        // The fields map as follows: roleId to roleid, nick to rolename, vip to vip, goldNum to
        // balance and ctime to rolectime.
        call("UnifiedSendUserInfo", 1, "[{\"roleId\":\"r1\",\"nick\":\"n\",\"vip\":2,\"goldNum\":30,\"ctime\":1734220800}]");
        RoleData role = KLSDK.getInstance().role;
        assertEquals("r1 n 2 30 1734220800", role.roleid + " " + role.rolename + " " + role.vip + " " + role.balance + " " + role.rolectime);
        call("UnifiedSendUserInfo", 1, "[{\"roleId\":\"r1\",\"nick\":\"n\",\"vip\":2,\"goldNum\":30}]");
        // Without ctime, the current time in seconds is used; the check allows five seconds of
        // slack.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(Long.parseLong(KLSDK.getInstance().role.rolectime) - now) < 5);
    }

    @Test
    public void payGoesToSdkWhichAnswersUnpaid() throws Exception {
        String answer = call("UnifiedPay", 1, "[\"suye\",{\"orderId\":\"o1\",\"productName\":\"p\",\"uid\":7,\"nick\":\"n\",\"price\":6}]");
        // The pay request makes no immediate JS call. The order reaches the SDK with orderId as
        // billno, price as amount and uid as roleid.
        assertEquals("", answer);
        assertEquals("o1 6 7", KLSDK.getInstance().lastPayment.billno + " " + KLSDK.getInstance().lastPayment.amount + " " + KLSDK.getInstance().lastPayment.roleid);
    }

    @Test
    public void exitGoesThroughSdkToShutdown() throws Exception {
        // The exit request goes through the SDK and ends the process with status 0.
        AppShellTest.assertExits("UnifiedExit", "[]");
    }

    @Test
    public void callsWithoutSdkMethodOrSdkAnswerNotSupported() throws Exception {
        // These requests exist for the suye channel, but its SDK answers that they are not
        // supported.
        for (String name : new String[]{"UnifiedShare", "UnifiedSwitch", "UnifiedAction"}) {
            assertTrue(name, call(name, 1, "[{\"channel\":\"suye\"}]").startsWith("nativeCallback(1,{" + NOT_SUPPORTED));
        }
        // With no SDK object, every channel request answers not supported, with its own name as
        // data.
        activity.m3rdParty = null;
        for (String name : new String[]{"UnifiedLogin", "UnifiedLogout", "UnifiedExit", "UnifiedShare", "UnifiedSwitch",
                "UnifiedAction", "UnifiedSendUserInfo", "UnifiedCheckRealName", "deliverSuccess", "orderComplete", "openRewardVideoAd"}) {
            assertEquals(name, "nativeCallback(2,{" + NOT_SUPPORTED + ",\"data\":\"" + name + "\"})", call(name, 2, "[{\"channel\":\"qq\"}]"));
        }
        // UnifiedPay takes the channel as its first argument instead of inside an object, so it is
        // checked apart.
        assertTrue(call("UnifiedPay", 3, "[\"qq\",{}]").contains(NOT_SUPPORTED));
        for (String name : new String[]{"openActivityPage", "openMissionPage", "openShopPage", "openGameCenter", "missionCompleted"}) {
            // These page requests answer with nativeNotSupported and the name instead of a
            // callback.
            assertEquals("nativeNotSupported({\"name\":\"" + name + "\"})", call(name, 0, "[]"));
        }
    }

    @Test
    public void thirdPartyRules() throws Exception {
        ThirdParty party = activity.m3rdParty;
        party.setCallbackId(7);
        // callErr answers the id it is given (5), not the pending one, and leaves the pending id 7
        // in place.
        party.callErr(5, 2, "x");
        assertEquals("nativeCallback(5,{\"msg\":\"x\",\"code\":2,\"data\":\"\"})", Start.send("wait 0").get(0));
        assertEquals(7, party.nCallbackId);
        party.resetCallbackId();
        // After resetCallbackId, a timeout has no pending id and writes nothing.
        fireTimeout(party);
        assertEquals(0, Start.send("wait 0").size());
        party.setCallbackId(4);
        party.sendCallback("r", 0, "");
        // sendCallback clears the pending id to -1 at once, but the JS call is posted on the main
        // looper and appears only after idle.
        assertEquals(-1, party.nCallbackId);
        shadowMainLooper().idle();
        assertEquals("nativeCallback(4,{\"msg\":\"\",\"code\":0,\"data\":\"r\"})", Start.send("wait 0").get(0));
    }
}
