/*
 * Base activity for the app's WebView screens: it builds WebViews with JavaScript, DOM storage and
 * file access on, and sends results back to the page by running JS in whatever webView the
 * subclass set. toSendJsCallback wraps a result as code, msg and data and calls the page's
 * nativeCallback; callJSFunction calls any named function with one JSON argument. Both go through
 * evaluateJS, which moves to the UI thread, so worker threads may call them, and baseHandler lets
 * plug-ins post results as Messages.
 */
package com.evtalix.h5qp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * An Activity around a WebView page: calls into the page's JS and the handler that plug-ins answer through.
 */
public class DynamicBaseWebViewActivity extends Activity {
    public static final String JS_TAG = "H5QP.js";
    public static final int SDK_PAY_FLAG = 18;

    public WebView webView = null;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends;
     * other what values are ignored.
     */
    public Handler baseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Message 17 becomes a page callback from the Bundle's callbackId, code and msg, with
            // msg.obj as data.
            if (msg.what == 17) {
                toSendJsCallback(data.getInt("callbackId"), msg.obj, data.getInt("code"), data.getString("msg"));
            } else if (msg.what == SDK_PAY_FLAG) {
                BaseApp.getInstance().sdkPayEnd(msg);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    protected WebView newWebView() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to a
        // browser.
        view.setWebViewClient(new WebViewClient());
        return view;
    }

    public void toSendJsCallback(int callbackId, Object result, int code, String msg) {
        // Example: callbackId 5, result "poker", code 0, msg "" runs nativeCallback(5,{...}) with
        // code 0, msg "" and data "poker".
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        ret.put("data", result);
        evaluateJS("nativeCallback(" + callbackId + "," + ret.toJSONString() + ")");
    }

    public void callJSFunction(String name, Map params) {
        // params is serialized whole as the single argument, e.g. name f with {name: x} runs
        // f({"name":"x"}).
        evaluateJS(name + "(" + JSON.toJSONString(params) + ")");
    }

    private void evaluateJS(final String js) {
        // Logged under JS_TAG before the hop to the UI thread.
        Log.i(JS_TAG, js);
        runOnUiThread(() -> {
            // webView is read when the Runnable runs, not when queued; while it is null the call
            // is dropped.
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public void myLog(String msg) {
        Log.d("H5QP", msg);
    }

    public String getResString(String name) {
        // Looks a string resource up by name; an unknown name gives id 0, and getString then
        // throws Resources.NotFoundException.
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }
}
