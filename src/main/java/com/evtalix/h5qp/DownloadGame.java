/*
 * Downloads one game zip on its own worker thread, unpacks it entry by entry under gamePath/url/,
 * and records that folder in the activity's shared GameConfig. The page's callback id is not
 * passed in: MainWebView.downloadGame stores it in downloadCallbacks under the same name, and run
 * takes it out at the end. The answer always goes back on the UI thread, code 0 with an empty
 * message on success, or 1 with the download_failed string.
 */
package com.evtalix.h5qp;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches a game package (domain/name.zip), unpacks it under gamePath/name/ and records it in the
 * download config. It is in downloadQues while it runs and tells the page when it ends.
 */
public class DownloadGame extends Thread {
    private final MainWebView activity;
    private final String url;

    public DownloadGame(MainWebView activity, String url) {
        // Naming the thread game/<url> ties a thread in a dump to its game.
        super("game/" + url);
        this.activity = activity;
        this.url = url;
        // Registered before start(); downloadQues is a CopyOnWriteArrayList, so this add and the
        // remove on the worker thread need no lock.
        activity.downloadQues.add(this);
    }

    @Override
    public void run() {
        boolean done = false;
        try {
            // The request is appConfig's domain, a slash, the game name and .zip, e.g. domain D
            // and url poker fetch D/poker.zip.
            HttpURLConnection conn = (HttpURLConnection) new URL(activity.appConfig.getString("domain") + "/" + url + ".zip").openConnection();
            // Any status but 200 counts as failure; the throw lands in the catch below, so the
            // page still gets an answer.
            if (conn.getResponseCode() != 200) {
                throw new Exception("server answered " + conn.getResponseCode());
            }
            // Entries resolve under gamePath/url, e.g. entry img/a.png of game poker lands at
            // gamePath/poker/img/a.png.
            File dir = new File(activity.gamePath, url);
            try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // Parent folders are made even when the zip lists no directory entries for
                        // them.
                        file.getParentFile().mkdirs();
                        // Files.copy stops at the end of the current entry, because ZipInputStream
                        // reports end of stream there; files left by an earlier download are
                        // overwritten.
                        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Reached only after every entry is written; setGame rewrites config.json and may
            // throw, which also counts as failure.
            activity.config.setGame(url, dir.getPath() + "/");
            done = true;
        } catch (Exception e) {
            activity.myLog("download " + url + " failed: " + e);
        }
        // Runs on every path, since the catch takes all exceptions.
        activity.downloadQues.remove(this);
        // A final copy, because the lambda cannot capture the reassigned done.
        final boolean ok = done;
        activity.runOnUiThread(() -> {
            // remove makes the callback one-shot; with no id stored for this name, id 0 is sent.
            Integer callbackId = activity.downloadCallbacks.remove(url);
            activity.toSendJsCallback(callbackId == null ? 0 : callbackId, url, ok ? 0 : 1, ok ? "" : activity.getResString("download_failed"));
        });
    }
}
