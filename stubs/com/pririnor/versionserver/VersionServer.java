/*
 * Stand-in for the app maker's version server, which can't be had here. It answers
 * GET /version?package=P&versionCode=N by comparing N with the latest version code that its data
 * file keeps for P (P.versionCode) and, when that is newer, sends the texts of the update dialog
 * (P.title, P.message, P.update_button, P.later_button). The file is read on every request.
 * Runs on the JDK alone: java stubs/com/pririnor/versionserver/VersionServer.java [port] [data file]
 */
package com.pririnor.versionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VersionServer {
    public static final int DEFAULT_PORT = 8642;

    public static void main(final String[] pArgs) throws IOException {
        int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : DEFAULT_PORT;
        Path data = Paths.get(pArgs.length > 1 ? pArgs[1] : "stubs/versions.properties");
        HttpServer server = start(port, data);
        System.out.println("Version server on http://localhost:" + server.getAddress().getPort() + " with " + data);
    }

    /**
     * Starts the server on the loopback address; port 0 takes a free one.
     */
    public static HttpServer start(final int pPort, final Path pData) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        server.createContext("/version", new HttpHandler() {
            @Override
            public void handle(final HttpExchange pExchange) throws IOException {
                Map<String, String> query = new HashMap<>();
                String rawQuery = pExchange.getRequestURI().getRawQuery();
                for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(URLDecoder.decode(parts[0], "UTF-8"),
                            parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
                Properties versions = new Properties();
                try (Reader reader = Files.newBufferedReader(pData, StandardCharsets.UTF_8)) {
                    versions.load(reader);
                }
                String packageName = query.get("package");
                String latest = versions.getProperty(packageName + ".versionCode");
                int status = 200;
                String body;
                try {
                    if (latest != null && Integer.parseInt(latest.trim()) > Integer.parseInt(query.get("versionCode"))) {
                        body = "{\"update\":true";
                        for (String name : new String[]{"title", "message", "update_button", "later_button"}) {
                            body += ",\"" + name + "\":\"" + jsonEscape(versions.getProperty(packageName + "." + name, "")) + "\"";
                        }
                        body += "}";
                    } else {
                        body = "{\"update\":false}";
                    }
                } catch (NumberFormatException exception) {
                    status = 400;
                    body = "{\"error\":\"versionCode must be a number\"}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                pExchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream output = pExchange.getResponseBody()) {
                    output.write(bytes);
                }
            }
        });
        server.start();
        return server;
    }

    private static String jsonEscape(final String pText) {
        StringBuilder escaped = new StringBuilder();
        for (char c : pText.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
