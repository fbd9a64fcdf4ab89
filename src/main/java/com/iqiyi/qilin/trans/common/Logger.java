/*
 * Writes each line to logcat under QiLinTrans and appends it to a file in LocalStore's log folder.
 * The file name is fixed on the first write of the process, so all later lines share one file;
 * write is synchronized, so lines from several threads do not interleave.
 */
package com.iqiyi.qilin.trans.common;

import android.util.Log;

import com.iqiyi.qilin.trans.storage.LocalStore;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs to logcat and to the local log file qllog&lt;yyyyMMddHHmmss&gt;.log, named when the first line
 * of the process is written.
 */
public class Logger {
    private static final String TAG = "QiLinTrans";
    /**
     * Null until the first write, then fixed for the process.
     */
    private static String logName;

    public static void info(String msg) {
        Log.i(TAG, msg);
        write("I ", msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
        write("E ", msg);
    }

    private static synchronized void write(String level, String msg) {
        File dir = LocalStore.getInstance().getLogDir();
        // With no log folder, lines go to logcat only.
        if (dir == null) {
            return;
        }
        Date now = new Date();
        if (logName == null) {
            logName = "qllog" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".log";
        }
        // true opens the file in append mode; it is opened and closed for each line.
        try (FileWriter writer = new FileWriter(new File(dir, logName), true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS ").format(now) + level + msg + "\n");
        } catch (Exception e) {
            // File errors go straight to logcat, never back through write.
            Log.e(TAG, "write log file error", e);
        }
    }
}
