/*
 * Runs the log upload on an AsyncTask worker: every file from LocalStore.getLogs goes into
 * cache/qllog.zip as one entry, and the zip's bytes are posted to /log through EventReporter.post.
 * onPostExecute then gives the callback the zip path and the result on the main thread.
 */
package com.iqiyi.qilin.trans.core.upload;

import android.os.AsyncTask;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.TrackingConfig;
import com.iqiyi.qilin.trans.report.EventReporter;
import com.iqiyi.qilin.trans.storage.LocalStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the local logs, uploads the zip to the tracking server and calls back with the result.
 */
public class LogUploadTask extends AsyncTask<Void, Void, Boolean> {
    private final LogUploadCallback callback;
    /**
     * The same path on every run, so a new zip overwrites the old; TrackingConfig.init must come
     * first, because context is read when the task is built.
     */
    private final File zipFile = new File(TrackingConfig.context.getCacheDir(), "qllog.zip");

    public LogUploadTask(LogUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
                for (File log : LocalStore.getInstance().getLogs()) {
                    zip.putNextEntry(new ZipEntry(log.getName()));
                    // Each log is read whole into memory.
                    zip.write(Files.readAllBytes(log.toPath()));
                    zip.closeEntry();
                }
            }
            EventReporter.post("/log", Files.readAllBytes(zipFile.toPath()));
            return true;
        } catch (Exception e) {
            // Any failure, in zipping or upload, is logged and gives false.
            Logger.error("upload log error: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // The path is passed even on failure, when the zip may be partial or missing.
        callback.onUploadFinished(zipFile.getPath(), status);
    }
}
