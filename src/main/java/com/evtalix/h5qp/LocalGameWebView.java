/*
 * Opens a downloaded game from disk: the name field of the intent's data JSON picks a folder under
 * the main activity's gamePath.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSON;

/**
 * OpenLifeWindow in mode "local": the downloaded game named by "name" in "data", from gamePath.
 */
public class LocalGameWebView extends InsideWebView {
    @Override
    protected String pageUrl() {
        String name = JSON.parseObject(getIntent().getStringExtra("data")).getString("name");
        return "file://" + BaseApp.getInstance().getMainActivity().gamePath + name + "/index.html";
    }
}
