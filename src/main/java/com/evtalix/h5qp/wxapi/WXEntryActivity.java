/*
 * Activity that WeChat opens to return a result. onCreate hands the intent to the registered
 * IWXAPI, which calls onResp here, and then finishes at once so the screen never stays. With no
 * main activity or no WeChat plug-in, the answer is dropped.
 */
package com.evtalix.h5qp.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evtalix.h5qp.BaseApp;
import com.evtalix.h5qp.MainWebView;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat answers (WXPayEntryActivity is an alias of it): hands the answer to the WeChat plug-in.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainWebView main = BaseApp.getInstance().getMainActivity();
        if (main != null && main.weChat != null) {
            main.weChat.api.handleIntent(getIntent(), this);
        }
        // Finished in every case, whether or not the intent was handled.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        MainWebView main = BaseApp.getInstance().getMainActivity();
        if (main != null && main.weChat != null) {
            main.weChat.onResp(resp);
        }
    }
}
