// Stand-in for the game's server, run on this machine: serves game packages (<name>.zip) and pages
// from a folder, and receives tracking reports (POST /report) and log uploads (POST /log), printing
// what it got. A POST is answered with the tracking config, AES-encrypted with the app's key.
// Run: java stubs/server/StubServer.java <port> <folder> <key> [config json]
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    public static final List<String> received = new CopyOnWriteArrayList<>();
    public static volatile String key = "", config = "{}";

    public static HttpServer start(int port, final File folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes(), answer = new byte[0];
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                String got = path + " " + (path.equals("/log") ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8));
                System.out.println("got " + got);
                received.add(got);
                try {
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
                    answer = Base64.getEncoder().encode(cipher.doFinal(config.getBytes(StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    code = 500;
                }
            } else {
                File file = new File(folder, path);
                if (file.isFile()) answer = Files.readAllBytes(file.toPath());
                else code = 404;
                System.out.println("GET " + path + " " + code);
            }
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        key = args[2];
        if (args.length > 3) config = args[3];
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving " + args[1] + " on 127.0.0.1:" + args[0]);
    }
}
