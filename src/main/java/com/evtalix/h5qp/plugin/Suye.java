/*
 * Connects the page's third-party calls to KLSDK. The constructor stores the app id and key and
 * calls init. init starts SDK initialization, whose listener sets bInit, and registers a logout
 * listener that calls the page's thirdPartyLogout function. Only login uses the pending-callback
 * slot from ThirdParty: it answers with callSuccess or callErr. Pay, Logout, Exit and SendUserInfo
 * ignore their callbackId and send no answer.
 */
package com.evtalix.h5qp.plugin;

import com.ddtsdk.KLSDK;
import com.ddtsdk.listener.ApiListenerInfo;
import com.ddtsdk.listener.IDdtListener;
import com.ddtsdk.listener.IKLExitListener;
import com.ddtsdk.listener.InitListener;
import com.ddtsdk.listener.UserApiListenerInfo;
import com.ddtsdk.model.data.LoginMessageInfo;
import com.ddtsdk.model.data.PaymentInfo;
import com.ddtsdk.model.data.RoleData;
import com.evtalix.h5qp.BaseApp;
import com.evtalix.h5qp.DynamicBaseWebViewActivity;

import java.util.HashMap;
import java.util.Map;

public class Suye extends ThirdParty {

	private int APPID;
	private String APPKEY;
	
	/**
	 * Set asynchronously by the init listener. login refuses to run until it is true.
	 */
	private boolean bInit = false;
	public Suye(DynamicBaseWebViewActivity webView, int appId, String secret) {
		mActivity = webView;
		APPID = appId;
		APPKEY = secret;
		
		init();
	}
	
	/*
	 * 初始化SDK
	 */
	private void init() {
		
		KLSDK.getInstance().initInterface(mActivity, APPID, APPKEY, new InitListener() {

			@Override
			public void Success(String msg) {
				bInit = true;
			}

			@Override
			public void fail(String msg) {
				bInit = false;
			}
		});
		
		// 注册登出监听
		KLSDK.getInstance().setUserListener(new UserApiListenerInfo(){
			@Override
			public void onLogout(Object obj) {
				// A logout started by the SDK itself is pushed to the page with an empty argument
				// map.
				mActivity.callJSFunction("thirdPartyLogout", new HashMap());
			}
		});
	}
	
	/**
	 * Each override forwards to its lowercase method. Only Login passes the callbackId on, so the
	 * other calls never reach the page's callback.
	 */
	@Override
	public void Login(int callbackId, Map map) { login(callbackId); }
	@Override
	public void Pay(int callbackId, Map map) { pay(map); }
	@Override
	public void Logout(int callbackId) { logout(); }
	@Override
	public void Exit(int callbackId) { exit(); }
	@Override
	public void SendUserInfo(int callbackId, Map map) { sendUserInfo(map); }

	/*
	 * 登录
	 */
	public void login(int callbackId) {
		// If another call is still pending, error code 1 goes to this callbackId and login stops.
		// Otherwise the id becomes the pending one and its 30-second timeout starts.
		if(!this.checkCallbackId(callbackId)) {
			return;
		}
		// Passing -1 sends the error to the pending callback and clears it. Init is retried and
		// the page calls login again.
		if(!bInit) {
			this.callErr(-1, 2, "SDK尚未初始化");
			init();
			return;
		}
		
		// If the SDK never calls onSuccess, the ThirdParty timeout answers the pending call with
		// error 99 after 30 seconds.
		KLSDK.getInstance().login(mActivity, APPID, APPKEY, new IDdtListener<LoginMessageInfo>() {

			@Override
			public void onSuccess(LoginMessageInfo info) {
				if(info != null) {
					String result = info.getResult();
					String msg = info.getMsg();
					String gametoken = info.getGametoken();
					String time = info.getTime();
					String uid = info.getUid();
					String sessid = info.getSessid();
					
					mActivity.myLog("登录结果:" + result + "|msg" + msg
							+ "|time" + time + "|uid" + uid);
					// The page receives uid, token, time and sessid. The result and msg fields are
					// only logged.
					Map data = new HashMap();
					data.put("uid", uid);
					data.put("token", gametoken);
					data.put("time", time);
					data.put("sessid", sessid);
					callSuccess(data);
				}
				else {
					// -1 selects the pending callback, so it gets error 3 and the slot is cleared.
					callErr(-1, 3, "登录失败");
				}
			}
		});
	}
	
	/*
	 * 登出
	 */
	public void logout() {
		// Logging out is done by the SDK's account switch, not a separate logout call.
		KLSDK.getInstance().switchAccount();
	}
	
	/*
	 * 退出
	 */
	public void exit() {
		KLSDK.getInstance().exit(mActivity, new IKLExitListener() {
			
			@Override
			public void fail(String msg) {
				
			}
			
			@Override
			public void exitSuccess(String msg) {
				// Only a successful exit reaches shutdownApp.
				BaseApp.getInstance().shutdownApp();
			}
		});
	}
	
	/*
	 * 上传用户信息
	 */
	public void sendUserInfo(Map info) {
		long ctime;
		try {
			// ctime may arrive as Integer or Long. A missing ctime throws NullPointerException, so the
			// value falls back to the current time in Unix seconds.
			ctime = ((Number)info.get("ctime")).longValue();
		} catch(NullPointerException e) {
			ctime = System.currentTimeMillis() / 1000;
		}
		String goldNum;
		try {
			// goldNum is read as a boxed Long first, then as an Integer if that cast fails. Any
			// other type, or a missing value, throws out of this method.
			goldNum = String.valueOf((long)info.get("goldNum"));
		} catch(java.lang.ClassCastException e) {
			goldNum = String.valueOf((int)info.get("goldNum"));
		}
		// vip must be a boxed Integer. roleId and nick must be Strings.
		int vip = (int)info.get("vip");
		String roleId = (String)info.get("roleId");
		String nick = (String)info.get("nick");
		
		RoleData data = new RoleData();
		// Scene, level, zone id and zone name are fixed values, not taken from the page.
		data.setScene_Id("enterServer");
		data.setRoleid(String.valueOf(roleId));
		data.setRolename(nick);
		data.setRolelevel("1");
		data.setZoneid("10001");
		data.setZonename("飞机一服");
		data.setBalance(goldNum);
		data.setVip(String.valueOf(vip));
		data.setPartyname("");
		data.setRolectime(String.valueOf(ctime));
		data.setRolelevelmtime("");
	    KLSDK.getInstance().setExtData(mActivity, data);
	}
	
	/*
	 * 支付
	 */
	public void pay(Map payInfo) {
		String orderId = (String)payInfo.get("orderId");
		String productName = (String)payInfo.get("productName");
		// uid and price must be boxed Integers. price goes to the SDK as the decimal string of
		// that number.
		int uid = (int)payInfo.get("uid");
		String nick = (String)payInfo.get("nick");
		int price = (int)payInfo.get("price");
		
		PaymentInfo info =new PaymentInfo();
		info.setAppid(APPID);
		info.setAppKey(APPKEY);
		info.setAgent("");
		info.setAmount(String.valueOf(price));
		// orderId serves as both the bill number and the extra info.
		info.setBillno(orderId);		
		info.setExtrainfo(orderId);
		info.setSubject(productName);
		info.setIstest("0");
		info.setRoleid(String.valueOf(uid));
		info.setRolename(nick);
		info.setRolelevel("1");
		info.setServerid("10001");
		info.setUid("");
		KLSDK.getInstance().payment(mActivity, info, new ApiListenerInfo() {

			@Override
			public void onSuccess(Object obj) {
				// The payment result only reaches the superclass handler; the page receives no
				// callback from here.
				super.onSuccess(obj);
			}
			
		});
	}
}
