/*
 * Turns a page action into one WeChat request: Login, Pay and Share build theirs from the map, and
 * any other action launches a mini program. The request is sent only if checkCallbackId from
 * ThirdParty accepts the id, and errors found before sending go to the page through callErr, code
 * 3 when WeChat is not installed and 4 when sendReq refuses. The answer arrives later in onResp,
 * which reports through callSuccess or callErr.
 */
package com.evtalix.h5qp.plugin;

import com.evtalix.h5qp.DynamicBaseWebViewActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat login, pay, share and mini programs. WeChat answers through wxapi.WXEntryActivity, which
 * hands the answer to onResp for the pending call.
 */
public class WeChat extends ThirdParty {
    public IWXAPI api;

    public WeChat(DynamicBaseWebViewActivity webView, String appId) {
        // Kept in ThirdParty's mActivity, which also supplies the resource strings.
        mActivity = webView;
        // The true flag asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(webView, appId, true);
        api.registerApp(appId);
    }

    public void onWeChatEvent(String action, int callbackId, Map map) {
        BaseReq req;
        if (action.equals("Login")) {
            SendAuth.Req auth = new SendAuth.Req();
            // snsapi_userinfo asks for the user profile scope; state is handed back in WeChat's
            // answer.
            auth.scope = "snsapi_userinfo";
            auth.state = "h5qp";
            req = auth;
        } else if (action.equals("Pay")) {
            PayReq pay = new PayReq();
            // Each of these fields must be a String in the map or the cast throws
            // ClassCastException.
            pay.appId = (String) map.get("appId");
            pay.partnerId = (String) map.get("partnerId");
            pay.prepayId = (String) map.get("prepayId");
            // The page's package key fills packageValue.
            pay.packageValue = (String) map.get("package");
            pay.nonceStr = (String) map.get("nonceStr");
            // timeStamp alone goes through String.valueOf, so the number 123 becomes "123".
            pay.timeStamp = String.valueOf(map.get("timeStamp"));
            pay.sign = (String) map.get("sign");
            req = pay;
        } else if (action.equals("Share")) {
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = (String) map.get("url");
            WXMediaMessage message = new WXMediaMessage(page);
            message.title = (String) map.get("title");
            message.description = (String) map.get("description");
            SendMessageToWX.Req share = new SendMessageToWX.Req();
            share.message = message;
            // Only scene "timeline" posts to the timeline; anything else, missing included, sends
            // to a chat.
            share.scene = "timeline".equals(map.get("scene")) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            req = share;
        } else {
            // Any action not matched above ends here, not only mini program ones.
            WXLaunchMiniProgram.Req mini = new WXLaunchMiniProgram.Req();
            mini.userName = (String) map.get("userName");
            mini.path = (String) map.get("path");
            // Always opens the release version of the mini program.
            mini.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            req = mini;
        }
        // When checkCallbackId refuses, nothing is sent and no error is reported here.
        if (!checkCallbackId(callbackId)) {
            return;
        }
        if (!api.isWXAppInstalled()) {
            // Code 3: WeChat is not installed.
            callErr(-1, 3, mActivity.getResString("wx_not_installed"));
        } else if (!api.sendReq(req)) {
            // Code 4: sendReq returned false.
            callErr(-1, 4, mActivity.getResString("wx_req_failed"));
        }
    }

    public void onResp(BaseResp resp) {
        // Cancel, denial and other errors pass WeChat's errCode and errStr to the page as they
        // are.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            callErr(-1, resp.errCode, resp.errStr);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // type tells the page which kind of request this answers.
        data.put("type", resp.getType());
        if (resp instanceof SendAuth.Resp) {
            // Login answers add the auth code.
            data.put("code", ((SendAuth.Resp) resp).code);
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            // Mini program answers add extMsg; pay and share answers carry only type.
            data.put("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        }
        callSuccess(data);
    }
}
