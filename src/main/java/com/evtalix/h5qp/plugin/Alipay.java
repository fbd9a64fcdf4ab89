/*
 * Runs an Alipay payment that the web page requests. doPay builds the order string from the
 * settings map with AlipayParams and appends the URL-encoded sign. It then claims the single
 * pending-callback slot inherited from ThirdParty. On a worker thread it runs PayTask.payV2, posts
 * the raw result to the activity's baseHandler under SDK_PAY_FLAG, and answers the page through
 * sendCallback.
 */
package com.evtalix.h5qp.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evtalix.h5qp.DynamicBaseWebViewActivity;
import com.evtalix.h5qp.MainWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Alipay extends ThirdParty{
	
	public Alipay(Context cxt, MainWebView webView) {
		this.mContext = cxt;
		this.mActivity = webView;
	}
	
	public void onAlipayEvent(String action, int callbackId, Map settings) {
		if(action.equals("Login")) {
			
		}
		else if (action.equals("Pay")) {
			doPay(callbackId, settings);
		}
	}
	
	private void doPay(int cbid, Map params) {
		JSONObject objParams = new JSONObject(params);
		String orderInfo = AlipayParams.buildOrderParam(AlipayParams.buildOrderParamMap(objParams));
		String sign = "";
		try {
			sign = objParams.getString("sign");
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The order string is built before this check. If another call is still pending, the page
		// gets error code 1 and nothing is paid.
		if (!checkCallbackId(cbid)) {
			return;
		}
		final String payInfo = orderInfo + "&sign=" + sign;
		// payV2 blocks until the payment UI finishes, so it runs off the calling thread.
		new Thread(() -> {
			Map<String, String> result = new PayTask(mActivity).payV2(payInfo, true);
			Message msg = new Message();
			msg.what = DynamicBaseWebViewActivity.SDK_PAY_FLAG;
			msg.obj = result;
			Bundle data = new Bundle();
			data.putString("channel", "alipay");
			msg.setData(data);
			mActivity.baseHandler.sendMessage(msg);
			// The code treats resultStatus "9000" as paid, giving code 0 with an empty message.
			// Any other status gives code 1 with the memo text.
			boolean paid = "9000".equals(result.get("resultStatus"));
			sendCallback(result, paid ? 0 : 1, paid ? "" : result.get("memo"));
		}).start();
	}
}
