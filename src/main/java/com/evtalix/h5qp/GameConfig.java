/*
 * Keeps a map from game name to folder as JSON in gamePath/config.json, loaded once in the
 * constructor and rewritten whole on each setGame. Both methods are synchronized, so download
 * threads and the UI thread see one map.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The downloaded games (name to folder), kept as JSON in gamePath/config.json.
 */
public class GameConfig {
    private final File file;
    private JSONObject games = new JSONObject();

    public GameConfig(String gamePath) {
        file = new File(gamePath, "config.json");
        if (file.isFile()) {
            try {
                games = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A read failure is only printed and leaves the map empty.
                e.printStackTrace();
            }
        }
    }

    public synchronized void setGame(String name, String folder) throws IOException {
        // A repeated name replaces its folder; the whole map then replaces the old file.
        games.put(name, folder);
        // Makes gamePath itself on the first save.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), getConfig().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized String getConfig() {
        return games.toJSONString();
    }
}
