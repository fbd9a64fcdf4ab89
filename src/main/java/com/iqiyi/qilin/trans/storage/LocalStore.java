/*
 * Keeps two pieces of local tracker state: a config string in the private SharedPreferences file
 * qilin_trans under key config, and log files in the qllog folder of the app's files directory.
 * The config methods need TrackingConfig.context to be set, while getLogDir answers null without
 * it.
 */
package com.iqiyi.qilin.trans.storage;

import android.content.Context;

import com.iqiyi.qilin.trans.common.TrackingConfig;

import java.io.File;

/**
 * The encrypted config the server last sent (in SharedPreferences) and the folder of local logs.
 */
public class LocalStore {
    private static final LocalStore instance = new LocalStore();

    public static LocalStore getInstance() {
        return instance;
    }

    public String getEncryptedConfig() {
        // Answers the empty string when nothing has been stored yet.
        return TrackingConfig.context.getSharedPreferences("qilin_trans", Context.MODE_PRIVATE).getString("config", "");
    }

    public void setEncryptedConfig(String config) {
        // apply() writes to disk in the background, but a later get in this process already sees
        // the new value.
        TrackingConfig.context.getSharedPreferences("qilin_trans", Context.MODE_PRIVATE).edit().putString("config", config).apply();
    }

    public File getLogDir() {
        if (TrackingConfig.context == null) {
            return null;
        }
        File dir = new File(TrackingConfig.context.getFilesDir(), "qllog");
        // The result is ignored; mkdirs also gives false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    public File[] getLogs() {
        // Only names of the form qllog….log count, and the null that listFiles gives on an I/O
        // error becomes an empty array.
        File[] logs = getLogDir().listFiles((dir, name) -> name.startsWith("qllog") && name.endsWith(".log"));
        return logs == null ? new File[0] : logs;
    }

    /**
     * Deletes the local logs whose names (qllog + time) sort up to logDate.
     */
    public void deleteLog(String logDate) {
        for (File log : getLogs()) {
            // Compares the whole names as strings: for logDate qllog2, qllog1.log compares below
            // and is deleted, while qllog3.log is kept.
            if (log.getName().compareTo(logDate) <= 0) {
                log.delete();
            }
        }
    }
}
