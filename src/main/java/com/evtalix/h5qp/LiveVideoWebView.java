/*
 * Takes the page URL from the url field of the JSON in the intent's data extra; everything else is
 * InsideWebView's.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSON;

/**
 * OpenLifeWindow in the other modes: the page at "url" in "data".
 */
public class LiveVideoWebView extends InsideWebView {
    @Override
    protected String pageUrl() {
        return JSON.parseObject(getIntent().getStringExtra("data")).getString("url");
    }
}
