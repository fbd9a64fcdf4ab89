/*
 * Tests the Alipay and WeChat paths. setUp empties the sdk entry of H5Application.config before
 * each test. Each test launches the activity itself, so config put before the launch is the config
 * used.
 */
package com.evtalix.h5qp;

import static com.evtalix.h5qp.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.evtalix.h5qp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Before
    public void setUp() {
        H5Application.config.put("sdk", "");
    }

    @Test
    public void alipayHandsSignedOrderToCashierAndAnswersUnpaid() throws Exception {
        Start.launch();
        // The order object comes as the second argument.
        String answer = TestServer.answers(call("UnifiedPay", 1, "[\"alipay\",{\"app_id\":\"2021\",\"method\":\"alipay.trade.app.pay\","
                + "\"biz_content\":\"{\\\"out_trade_no\\\":\\\"o1\\\",\\\"total_amount\\\":\\\"6.00\\\"}\",\"sign\":\"a+b/c=\"}]"));
        // PayTask receives the fields sorted by key, URL-encoded and joined with &, so + / = in
        // sign become %2B %2F %3D.
        assertEquals("app_id=2021&biz_content=%7B%22out_trade_no%22%3A%22o1%22%2C%22total_amount%22%3A%226.00%22%7D"
                + "&method=alipay.trade.app.pay&sign=a%2Bb%2Fc%3D", PayTask.lastOrder);
        // resultStatus 6001 is answered as code 1, with the result object as data.
        assertTrue(answer, answer.startsWith("nativeCallback(1,{\"msg\":\"用户中途取消\",\"code\":1,\"data\":{"));
        assertTrue(answer, answer.contains("\"resultStatus\":\"6001\""));
        // The raw result is also logged under the H5QP tag.
        assertTrue(ShadowLog.getLogsForTag("H5QP").stream().anyMatch(log -> log.msg.startsWith("alipay result:{")));
    }

    @Test
    public void weChatLoginWithoutWeChatAppAndAnswerThroughEntryActivity() throws Exception {
        // The wxAppId must be in config before the launch.
        H5Application.config.put("wxAppId", "wx0123456789");
        MainWebView activity = Start.launch();
        // With no WeChat app installed, login answers code 3.
        assertEquals("nativeCallback(1,{\"msg\":\"未安装微信\",\"code\":3,\"data\":\"\"})", call("UnifiedLogin", 1, "[{\"channel\":\"wx\"}]"));
        // Sets the pending id directly, as if a login were under way.
        activity.weChat.setCallbackId(2);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        // The entry activity hands the auth response on, and the answer goes to pending id 2 with
        // the code and type 1.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        assertEquals("nativeCallback(2,{\"msg\":\"\",\"code\":0,\"data\":{\"code\":\"auth-code\",\"type\":1}})", Start.send("wait 0").get(0));
    }

    @Test
    public void miniProgramWithoutWeChatAppIdIsNotSupported() throws Exception {
        Start.launch();
        // Without a wxAppId, the mini program request answers not supported.
        assertTrue(call("openWXMiniProgram", 1, "[{\"userName\":\"gh_1\",\"path\":\"p\"}]").startsWith("nativeCallback(1,{\"msg\":\"当前版本不支持该功能\",\"code\":-1"));
    }
}
