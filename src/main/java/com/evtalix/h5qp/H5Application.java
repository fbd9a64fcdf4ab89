/*
 * Sets up process-wide state before any activity: BaseApp, SysTools and the tracking config get
 * the application context, and assets/app_config.json is parsed once into the static config that
 * MainWebView reads. The same text goes to TrackingConfig as an org.json object, and an
 * AppUsageTracker is then registered for activity lifecycle callbacks.
 */
package com.evtalix.h5qp;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.iqiyi.qilin.trans.common.TrackingConfig;
import com.iqiyi.qilin.trans.usage.AppUsageTracker;

import java.util.Scanner;

public class H5Application extends Application {
    /** The app's settings, from assets/app_config.json. */
    public static JSONObject config;

    @Override
    public void onCreate() {
        super.onCreate();
        BaseApp.getInstance().init(this, this);
        SysTools.init(this);
        try (Scanner scanner = new Scanner(getAssets().open("app_config.json"), "UTF-8")) {
            // The \A delimiter matches only the start of input, so next() returns the whole file
            // as one token.
            String text = scanner.useDelimiter("\\A").next();
            config = JSON.parseObject(text);
            TrackingConfig.init(this, new org.json.JSONObject(text));
        } catch (Exception e) {
            // A missing or unparsable config stops the app at launch instead of leaving config
            // null.
            throw new RuntimeException("app_config.json", e);
        }
        AppUsageTracker tracker = new AppUsageTracker();
        // getBooleanValue gives false when logUpload is absent.
        tracker.setLogUploadEnabled(config.getBooleanValue("logUpload"));
        registerActivityLifecycleCallbacks(tracker);
    }
}
