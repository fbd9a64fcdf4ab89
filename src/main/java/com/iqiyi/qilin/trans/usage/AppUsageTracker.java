/*
 * Follows foreground and background changes across all activities through lifecycle callbacks and
 * reports usage events. onActivityStarted and onActivityStopped count visible activities, with
 * configuration changes handled apart. The first start calls onEnterForeground, and the last stop
 * calls onEnterBackground. Coming back from background reports a hot start at most once every 30
 * seconds and starts a SessionTimer. Going to background adds up time, reports "duration" once
 * enough foreground time has built up, and may start a log upload. Each interval comes from a
 * value set in TrackingConfig if positive, else from the stored encrypted config, else from a
 * built-in default.
 */
package com.iqiyi.qilin.trans.usage;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.StringUtils;
import com.iqiyi.qilin.trans.common.TrackingConfig;
import com.iqiyi.qilin.trans.core.crypto.ConfigDecryptor;
import com.iqiyi.qilin.trans.core.upload.LogUploadCallback;
import com.iqiyi.qilin.trans.core.upload.LogUploadTask;
import com.iqiyi.qilin.trans.storage.LocalStore;
import com.iqiyi.qilin.trans.report.EventReporter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AppUsageTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Counts started activities, leaving out restarts after a configuration change. Zero or less
     * means the app is in background.
     */
    private int activeCount = 0;
    /**
     * Goes below zero when an activity stops for a configuration change. The matching restart
     * increments this instead of activeCount. For example, rotating the only activity: the stop
     * sets this to -1 and activeCount stays 1; the start finds activeCount 1, so no foreground
     * event fires, and brings this back to 0.
     */
    private int configChangingCount = 0;
    private long foregroundStartTime = 0;
    /**
     * Foreground milliseconds added up over sessions. It is reset only when a duration event is
     * reported.
     */
    private long foregroundDuration = 0;
    private long logElapsedTime = 0;//记录本地日志保存的时长 毫秒

    /**
     * Recreated on each entry to foreground; stopped on each entry to background.
     */
    private SessionTimer sessionTimer = null;

    /**
     * These fields are static, so they are shared by every tracker instance. totalUseTime is in
     * milliseconds and is never reset here.
     */
    private static long totalUseTime = 0;//总计时长
    private static long intervalTime = 0;//间隔时长
    /**
     * 0 means no start event has been recorded yet, which forces the next hot-start report.
     */
    private static long lastUploadTime = 0;//上次上报启动事件的时间
    private static boolean logUploadEnabled;

    public static boolean isEnterBackground() {
        return AppUsageTracker.enterBackground;
    }

    /**
     * Starts false, so the very first foreground entry reports no hot start here.
     */
    private static boolean enterBackground = false;


    public static void setLastUploadTime(long lastUploadTime) {
        AppUsageTracker.lastUploadTime = lastUploadTime;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check runs before the increment, so going from 0 to 1 visible activity enters
        // foreground.
        if (activeCount <= 0) {
            onEnterForeground();
        }
        if (configChangingCount < 0) {
            configChangingCount++;
        } else {
            activeCount++;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.isChangingConfigurations()) {
            configChangingCount--;
        } else {
            // Pre-decrement: the stop that brings the count to 0 triggers background.
            if (--activeCount <= 0) {
                onEnterBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void onEnterForeground() {
        long curTime = System.currentTimeMillis();
        //判断最后一次上传启动位置时间
        Logger.info("app enter Foreground isEnterBackground = " + enterBackground + ", uploadLastTime = " + lastUploadTime + ", curTime = " + curTime);
        if (enterBackground) {
            // Example: returning 20 s after the last report sends nothing, while returning 45 s
            // later sends start_app with cold_start "0".
            if ((curTime - lastUploadTime) >= 30 * 1000 || lastUploadTime == 0) {
                JSONObject coldStartObj = null;
                try {
                    coldStartObj = new JSONObject();
                    coldStartObj.put("cold_start", "0");
                    EventReporter.getInstance().report("start_app", coldStartObj, false);

                    lastUploadTime = curTime;//此操作放在上传后
                } catch (Exception e) {
                    Logger.error("report hot start error with parse json object");
                }
            }
        }
        // Example: stored hbi 60 gives 60000 ms, and a TrackingConfig value of 90 then overrides
        // it to 90000 ms. Without either, the interval is 180000 ms.
        int heartBeatInterval = getHeartbeatInterval() > 0 ? getHeartbeatInterval() : 180000;
        if (TrackingConfig.getHeartbeatIntervalSeconds() > 0) {
            heartBeatInterval = TrackingConfig.getHeartbeatIntervalSeconds() * 1000;
        }
        foregroundStartTime = System.currentTimeMillis();
        // The timer starts from the usage total added up so far.
        sessionTimer = new SessionTimer(heartBeatInterval, foregroundStartTime, totalUseTime);
        sessionTimer.start();
        enterBackground = false;
        Logger.info("App enter foreground");
    }

    private void onEnterBackground() {
        enterBackground = true;
        // Both branches add this session's length. Example: 10 s earlier plus a 25 s session gives
        // 35 s.
        foregroundDuration = (foregroundDuration == 0) ?
                System.currentTimeMillis() - foregroundStartTime :
                foregroundDuration + (System.currentTimeMillis() - foregroundStartTime);
        totalUseTime += (System.currentTimeMillis() - foregroundStartTime);//累计计算
        if (sessionTimer != null) {
            sessionTimer.setStopped(true);
        }

        Logger.info("App enter background");
        try {
            JSONObject extra = new JSONObject();
            if (sessionTimer != null) {
                // The interval reported is the total minus the time the session timer has already
                // reported.
                intervalTime = totalUseTime - sessionTimer.getReportedTime();
            } else {
                intervalTime = totalUseTime;
            }
            extra.put("interval_time", String.valueOf(intervalTime));
            extra.put("total_time", String.valueOf((int) totalUseTime));
            if (sessionTimer != null) {
                // The timer's reported time restarts at 0 after each background entry.
                sessionTimer.setReportedTime(0);
            }
            // Example: with no config the threshold is 30000 ms, so sessions of 10 s, 10 s and 15
            // s report duration only on the third, at 35 s.
            long monitorInterval = getMonitorInterval() > 0 ? getMonitorInterval() : 30000L;
            if (TrackingConfig.getMonitorIntervalSeconds() > 0) {
                monitorInterval = TrackingConfig.getMonitorIntervalSeconds() * 1000;
            }
            if (foregroundDuration >= monitorInterval) {
                EventReporter.getInstance().report("duration", extra, false);
                foregroundDuration = 0;
            }
            //累计本地日志记录时长
            if (logElapsedTime == 0) {
                logElapsedTime = System.currentTimeMillis() - foregroundStartTime;
            } else {
                logElapsedTime += (System.currentTimeMillis() - foregroundStartTime);
            }
            // This interval is in seconds, with a default of 60, and is compared after multiplying
            // by 1000.
            int uploadLogInterval = getLogUploadInterval() > 0 ? getLogUploadInterval() : 60;
            if (TrackingConfig.getLogUploadIntervalSeconds() > 0) {
                uploadLogInterval = TrackingConfig.getLogUploadIntervalSeconds();
            }
            if (logUploadEnabled) {
                // Uploads only when uploading is enabled and at least the interval's worth of
                // foreground time has built up since the last successful upload.
                if (logElapsedTime >= uploadLogInterval * 1000) {
                    LogUploadTask logUploadTask = new LogUploadTask(new LogUploadCallback() {
                        @Override
                        public void onUploadFinished(String zipFilePath, boolean status) {
                            // Only a successful upload restarts the elapsed log time. A name is
                            // built from the current time, "qllog" plus yyyyMMddHHmmss plus
                            // ".log", and deleted from LocalStore and as a relative file path.
                            if (status) {
                                try {
                                    logElapsedTime = 0;
                                    Date date = new Date();
                                    String folderPostFix = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                                    String logDate = "qllog" + folderPostFix + ".log";
                                    LocalStore.getInstance().deleteLog(logDate);
                                    File logFile = new File(logDate);
                                    logFile.delete();

                                } catch (Exception e) {

                                }
                            }
                        }
                    });
                    // The upload runs on the shared AsyncTask thread pool, so the background
                    // callback returns at once.
                    logUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception e) {
            Logger.error("count use app time with json parsing error");
        }
    }

    /**
     * 读取心跳间隔，毫秒
     */
    private static int getHeartbeatInterval() {
        // Decrypts the stored config with the TrackingConfig key and returns hbi seconds times
        // 1000. It returns -1 when the config is empty, hbi is absent, or decryption or parsing
        // throws.
        try {
            String encryptedUrl = LocalStore.getInstance().getEncryptedConfig();
            if (StringUtils.isNotEmpty(encryptedUrl)) {
                String url = ConfigDecryptor.decrypt(encryptedUrl, TrackingConfig.getConfigKey());
                JSONObject configObj = new JSONObject(url);
                if (configObj.has("hbi")) {
                    return configObj.getInt("hbi") * 1000;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            Logger.error("get shared preference url error");
            return -1;
        }
    }

    /**
     * 读取监控上报间隔时间，毫秒
     */
    private static int getMonitorInterval() {
        // Same lookup as the heartbeat, for key mbi, converted to milliseconds.
        try {
            String encryptedUrl = LocalStore.getInstance().getEncryptedConfig();
            if (StringUtils.isNotEmpty(encryptedUrl)) {
                String url = ConfigDecryptor.decrypt(encryptedUrl, TrackingConfig.getConfigKey());
                JSONObject configObj = new JSONObject(url);
                if (configObj.has("mbi")) {
                    return configObj.getInt("mbi") * 1000;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            Logger.error("get shared preference url error");
            return -1;
        }
    }

    /**
     * 读取日志上传间隔时间，秒
     */
    private static int getLogUploadInterval() {
        // Same lookup for key uli. The value is returned in seconds, without conversion.
        try {
            String encryptedUrl = LocalStore.getInstance().getEncryptedConfig();
            if (StringUtils.isNotEmpty(encryptedUrl)) {
                String url = ConfigDecryptor.decrypt(encryptedUrl, TrackingConfig.getConfigKey());
                JSONObject configObj = new JSONObject(url);
                if (configObj.has("uli")) {
                    return configObj.getInt("uli");
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            Logger.error("get shared preference min interval error");
            return -1;
        }
    }

    /**
     * The flag is static, so setting it through any instance affects all trackers.
     */
    public void setLogUploadEnabled(boolean enabled) {
        AppUsageTracker.logUploadEnabled = enabled;
    }
}
