/*
 * Base class for SDK plug-ins that allows one pending JavaScript callback at a time.
 * checkCallbackId claims the slot in nCallbackId, and setCallbackId arms a 30-second timeout.
 * callSuccess, callErr with -1, and sendCallback answer the pending call through the activity and
 * free the slot. The timeout posts CALL_FAILED to handler, which runs callErr on the creating
 * thread's looper and answers the pending call with error 99. Methods a plug-in doesn't override
 * answer "not supported".
 */
package com.evtalix.h5qp.plugin;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evtalix.h5qp.DynamicBaseWebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ThirdParty {
	public static final int CALL_SUCCESS = 1;
	public static final int CALL_FAILED = 2;
	
	public DynamicBaseWebViewActivity mActivity = null;
	public Context mContext = null;
	public Application mApp = null;
	/**
	 * -1 means no call is pending. Any other value is the id that the next callSuccess or
	 * callErr(-1, ...) will answer.
	 */
	public int nCallbackId = -1;
	private Timer overtime = new Timer();
	private List<TimerTask> timerTasks = new ArrayList<TimerTask>();
	/**
	 * Bound to the looper of the thread that creates the plug-in. requireNonNull throws if that
	 * thread has no looper.
	 */
	public Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            switch (msg.what) {
                case CALL_SUCCESS:
                    callSuccess(msg.obj);
                    break;
                case CALL_FAILED:
                    int callbackId = data.getInt("callbackId");
                    int errCode = data.getInt("errCode");
                    String errInfo = data.getString("errInfo");
                    callErr(callbackId, errCode, errInfo);
                    break;
            }
        }
	};
	
	public ThirdParty() {
	}

	// The calls BaseApp hands on. A plug-in overrides those its SDK has; the others answer "not supported".
	public void Login(int callbackId, Map map) { notSupported(callbackId); }
	public void Pay(int callbackId, Map map) { notSupported(callbackId); }
	public void Share(int callbackId, Map map) { notSupported(callbackId); }
	public void Logout(int callbackId) { notSupported(callbackId); }
	public void Exit(int callbackId) { notSupported(callbackId); }
	public void SendUserInfo(int callbackId, Map map) { notSupported(callbackId); }
	public void Switch(int callbackId, Map map) { notSupported(callbackId); }
	public void Action(int callbackId, Map map) { notSupported(callbackId); }

	public void notSupported(int callbackId) {
		// If callbackId is -1, the pending call gets this error instead and the slot is cleared.
		callErr(callbackId, -1, mActivity.getResString("not_supported"));
	}
	
	public void callSuccess(Object result) {
		if(nCallbackId != -1) {
			mActivity.toSendJsCallback(nCallbackId, result, 0, "");
			resetCallbackId();
		}
	}
	
	/**
	 * An explicit id is answered without touching the pending slot. -1 answers and clears the
	 * pending call. If both are -1, nothing is sent.
	 */
	public void callErr(int callbackId, int errCode, String errInfo) {
		if(callbackId != -1) {
			mActivity.toSendJsCallback(callbackId, "", errCode, errInfo);
		}
		else if(nCallbackId != -1) {
			mActivity.toSendJsCallback(nCallbackId, "", errCode, errInfo);
			resetCallbackId();
		}
	}
	
	public boolean checkCallbackId(int callbackId) {
		// The newer request is refused with code 1. The pending call and its timer stay as they
		// are.
		if(nCallbackId != -1) {
			callErr(callbackId,1, "当前尚有操作未完成，请稍后再试");
			return false;
		}
		setCallbackId(callbackId);
		return true;
	}
	
	public void resetCallbackId() {
		nCallbackId = -1;
	}
	
	public void setCallbackId(int callbackId) {
		nCallbackId = callbackId;
		
		// Old tasks are cancelled first, so only the newest claim can time out.
		clearTimer();
		addTimer();
	}
	
	/**
	 * The activity's baseHandler answers the call later. The pending id is copied into the Bundle
	 * before resetCallbackId clears it, so the handler still sees it.
	 */
	public void sendCallback(Object result, int code, String info) {
		Message msg = new Message();
        msg.what = 17;
        msg.obj = result;
        Bundle data = new Bundle();
        data.putString("msg",info);
        data.putInt("callbackId", nCallbackId);
        data.putInt("code", code);
        msg.setData(data);
        mActivity.baseHandler.sendMessage(msg);
        
        resetCallbackId();
	}
	
	private void addTimer() {
		TimerTask timeTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				Bundle data = new Bundle();
				// -1 makes callErr answer whichever call is pending when the message is handled.
				// If the slot is already free, nothing is sent.
				data.putInt("callbackId",-1);
				data.putInt("errCode", 99);
				data.putString("errInfo", "第三方接口调用超时");
				msg.setData(data);
				msg.what = ThirdParty.CALL_FAILED;
				handler.sendMessage(msg);
			}
		};
		timerTasks.add(timeTask);
		// Fires once, 30,000 ms after the call was claimed.
		overtime.schedule(timeTask, 30 * 1000);
	}

	private void clearTimer() {
		if(timerTasks.size() > 0) {
			for (int i = 0; i < timerTasks.size(); i++)
			{
				timerTasks.get(i).cancel();
			}
			timerTasks.clear();
			// purge removes the cancelled tasks from the Timer's queue.
			overtime.purge();
		}
	}
}
