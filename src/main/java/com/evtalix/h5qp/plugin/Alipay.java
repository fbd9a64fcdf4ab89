package com.evtalix.h5qp.plugin;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.MainWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Alipay extends ThirdParty{
	
	public Alipay(Context cxt, MainWebView webView) {
		this.mContext = cxt;
		this.mActivity = webView;
	}
	
	/**
	 * Only "Pay" is acted on. "Login" and any other action do nothing.
	 */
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
			// UTF-8 is always supported by Java, so this catch is not reached in practice.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
