/*
 * Reports a heartbeat every interval ms, running itself again and again on the main looper. Each
 * run adds interval to reportedTime and sends the interval and the total use time, which is
 * totalUseTime plus the time since startTime. start() begins the cycle, and setStopped(true) drops
 * the queued run. The owner can read and reset reportedTime.
 */
package com.iqiyi.qilin.trans.usage;

import android.os.Handler;
import android.os.Looper;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.report.EventReporter;

import org.json.JSONObject;

/**
 * While the app is in foreground, reports a heartbeat every interval (ms) on the main looper and
 * counts the time it has reported.
 */
public class SessionTimer implements Runnable {
    /**
     * Bound to the main looper, so every run happens on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private final long startTime;
    private final long totalUseTime;
    private long reportedTime = 0;
    private boolean stopped = false;

    public SessionTimer(long interval, long startTime, long totalUseTime) {
        this.interval = interval;
        this.startTime = startTime;
        this.totalUseTime = totalUseTime;
    }

    public void start() {
        handler.postDelayed(this, interval);
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }
        // Counted before reporting, so a failed report still counts: after three runs with
        // interval 1000, reportedTime is 3000.
        reportedTime += interval;
        try {
            JSONObject extra = new JSONObject();
            extra.put("interval_time", String.valueOf(interval));
            // Example: with totalUseTime 5000 and startTime 10 s ago, total_time is 15000.
            extra.put("total_time", String.valueOf(totalUseTime + System.currentTimeMillis() - startTime));
            EventReporter.getInstance().report("heartbeat", extra, false);
        } catch (Exception e) {
            Logger.error("report heartbeat error with json object");
        }
        // Posted again at the end of each run rather than at a fixed rate, so any lateness of a
        // run carries over to later runs.
        handler.postDelayed(this, interval);
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (stopped) {
            // The stopped check in run covers a run already under way; removeCallbacks drops the
            // queued one.
            handler.removeCallbacks(this);
        }
    }

    public long getReportedTime() {
        return reportedTime;
    }

    public void setReportedTime(long reportedTime) {
        this.reportedTime = reportedTime;
    }
}
