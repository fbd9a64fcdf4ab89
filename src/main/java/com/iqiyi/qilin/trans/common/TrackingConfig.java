/*
 * Holds the application context and the app settings as statics, set once by
 * H5Application.onCreate. The getters use org.json's opt methods, so a missing key gives "" for a
 * string and 0 for an interval.
 */
package com.iqiyi.qilin.trans.common;

import android.content.Context;

import org.json.JSONObject;

/**
 * The tracking settings, taken from the app's settings: the server address, the config key and the
 * interval overrides in seconds (0 = none).
 */
public class TrackingConfig {
    /**
     * Null until init; LogUploadTask and EventReporter read it.
     */
    public static Context context;
    /**
     * Empty until init, so getters called earlier give the defaults.
     */
    public static JSONObject settings = new JSONObject();

    public static void init(Context appContext, JSONObject appSettings) {
        context = appContext;
        settings = appSettings;
    }

    public static String getServer() { return settings.optString("trackServer"); }

    public static String getConfigKey() { return settings.optString("configKey"); }

    public static int getHeartbeatIntervalSeconds() { return settings.optInt("heartbeatSeconds"); }

    public static int getMonitorIntervalSeconds() { return settings.optInt("monitorSeconds"); }

    public static int getLogUploadIntervalSeconds() { return settings.optInt("logUploadSeconds"); }
}
