/*
 * Shows one page full-screen in its own WebView and exposes this activity to it as AndroidBridge.
 * onCreate loads whatever pageUrl returns, so subclasses change only where the URL comes from.
 */
package com.evtalix.h5qp;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

/**
 * A window over the game showing the page "url"; the page reads "extraData" through
 * AndroidBridge.getExtraData().
 */
public class InsideWebView extends DynamicBaseWebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = newWebView();
        webView.addJavascriptInterface(this, "AndroidBridge");
        setContentView(webView);
        webView.loadUrl(pageUrl());
    }

    protected String pageUrl() {
        return getIntent().getStringExtra("url");
    }

    @JavascriptInterface
    public String getExtraData() {
        // Called on a WebView thread, not the UI thread; gives null when the intent has no
        // extraData.
        return getIntent().getStringExtra("extraData");
    }
}
