// Stands in for the app-update server (POST lastUpdate) and the firmware (OTA) server
// (POST lastOtaUpdate): answers from the files in DIR and serves them under /files/.
// APK files are named <package>-<versionNumber>-<versionName>.apk, firmware files
// hw<hardware>-<versionNumber>-<version>.<ext>; an optional <file>.txt beside one holds its notes.
// Run by hand: java stubs/server/UpdateServer.java PORT DIR
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/lastUpdate", ex -> {
            File apk = newest(dir, form(ex).get("package") + "-", ".apk");
            if (apk == null) {
                send(ex, 404, new byte[0]);
                return;
            }
            String[] parts = apk.getName().substring(0, apk.getName().length() - 4).split("-");
            send(ex, 200, ("{\"data\":{\"app_version\":\"" + parts[parts.length - 1]
                    + "\",\"app_version_number\":" + parts[parts.length - 2]
                    + ",\"app_url\":\"" + url(ex, apk) + "\",\"app_size\":" + apk.length() / 1024f
                    + ",\"app_update\":\"" + notes(apk) + "\"}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/app/lastOtaUpdate", ex -> {
            Map<String, String> form = form(ex);
            File bin = newest(dir, "hw" + form.get("hardware") + "-", "");
            if (bin == null) {
                send(ex, 404, new byte[0]);
                return;
            }
            String[] parts = bin.getName().replaceFirst("\\.[^.]*$", "").split("-");
            send(ex, 200, ("{\"data\":{\"app_id\":\"" + form.get("app_id") + "\",\"hardware\":\"" + form.get("hardware")
                    + "\",\"ota_version\":\"" + parts[2] + "\",\"ota_version_number\":\"" + parts[1]
                    + "\",\"ota_file\":\"" + url(ex, bin) + "\",\"ota_size\":" + bin.length() / 1024f
                    + ",\"ota_update\":\"" + notes(bin) + "\",\"ota_modified\":\"" + bin.lastModified()
                    + "\"}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", ex -> {
            File file = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            send(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    /** The file named prefix + number + ... + suffix with the highest number, or null. */
    private static File newest(File dir, String prefix, String suffix) {
        File best = null;
        long bestNumber = -1;
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (!name.startsWith(prefix) || !name.endsWith(suffix) || name.endsWith(".txt")) continue;
            long number = Long.parseLong(name.substring(prefix.length()).split("-")[0]);
            if (number > bestNumber) {
                best = file;
                bestNumber = number;
            }
        }
        return best;
    }

    private static String notes(File file) throws IOException {
        File txt = new File(file.getPath() + ".txt");
        return txt.isFile() ? new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).trim()
                .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") : "";
    }

    private static String url(HttpExchange ex, File file) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + file.getName();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] == '{' ? "application/json" : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
