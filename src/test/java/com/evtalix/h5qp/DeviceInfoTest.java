/*
 * Checks the device information and analytics requests. setUp clears BaseApp's cached mDeviceInfo
 * by reflection, so that each test, and the second half of the first test, builds the information
 * anew.
 */
package com.evtalix.h5qp;

import static com.evtalix.h5qp.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private MainWebView activity;

    @Before
    public void setUp() throws Exception {
        activity = Start.launch();
        Field cached = BaseApp.class.getDeclaredField("mDeviceInfo");
        cached.setAccessible(true);
        cached.set(BaseApp.getInstance(), null);
    }

    @Test
    public void deviceInfoWithoutAndWithPhonePermission() throws Exception {
        String info = call("getDeviceInfo", 1, "[]");
        // Without READ_PHONE_STATE, the phone ids and drm come back empty, while mac and the user
        // agent are filled.
        assertFalse(activity.oaid.isEmpty());
        for (String part : new String[]{"\"os\":\"android\"", "\"oaid\":\"" + activity.oaid + "\"", "\"imei\":\"\"",
                "\"imei2\":\"\"", "\"drm\":\"\"", "\"mac\":\"", "\"ua\":\"Mozilla"}) {
            assertTrue(part + " in " + info, info.contains(part));
        }
        // The second call answers the same data, only with its own callback id.
        assertEquals(info.replace("(1,", "(2,"), call("getDeviceInfo", 2, "[]"));
        // Relaunches and clears the cache again, so the permission granted next is taken into
        // account.
        setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission, drm holds the text null rather than an empty string.
        assertTrue(call("getDeviceInfo", 3, "[]").contains("\"drm\":\"null\""));
    }

    @Test
    public void talkingDataAndUserEvents() throws Exception {
        // Points the app and the tracker at the test server so that user events can be seen there.
        TestServer.use(activity);
        call("initTalkingData", 1, "[\"appkey-1\"]");
        // The app key comes from the request, and the channel id is h5qp_official.
        assertEquals("appkey-1 h5qp_official", TalkingDataGA.appId + " " + TalkingDataGA.channelId);
        call("usrReg", 2, "[]");
        // usrReg uses the analytics device id as the account id.
        assertEquals(TalkingDataGA.getDeviceId(activity), TDGAAccount.accountId);
        call("usrLogin", 3, "[{\"uid\":\"u1\"}]");
        call("usrPay", 4, "[{\"amount\":6,\"orderId\":\"o1\"}]");
        // Each user event also reaches the tracking server with its event name.
        TestServer.awaitReceived("\"event\":\"register\"");
        TestServer.awaitReceived("\"uid\":\"u1\",\"event\":\"login\"");
        TestServer.awaitReceived("\"event\":\"pay\"");
    }
}
