/*
 * Stand-in for the servers the app talks to, for local runs and tests (not part of the app).
 * GET /v1/forecast?latitude=..&longitude=.. answers in the shape of Open-Meteo's forecast API
 * (current temperature_2m and weather_code, daily temperature_2m_max and temperature_2m_min),
 * with values worked out from the latitude, the longitude and today's date. Any other path
 * serves the file of that name from this folder (catalog.json, the stand-in catalog).
 * Start: java stubs/StubServer.java 8080
 */
package com.lorbelix.widgets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StubServer {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(new File("stubs", "StubServer.java").exists() ? "stubs" : "."));
    }

    /** Serves on 127.0.0.1 at the port (0 picks a free one); the files come from dir. */
    public static HttpServer start(int port, File dir) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/v1/forecast")) reply(ex, 200, forecast(query(ex.getRequestURI().getRawQuery())));
                else {
                    File f = new File(dir, new File(path).getName());
                    if (f.isFile()) reply(ex, 200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    else reply(ex, 404, "not found");
                }
            } catch (Exception e) {
                reply(ex, 400, "{\"error\":true,\"reason\":\"" + e.getMessage() + "\"}");
            }
        });
        s.start();
        System.out.println("stub server on http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    /** Warmer near the equator and in the hemisphere's summer; the code follows from the place and day. */
    static String forecast(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        int day = LocalDate.now().getDayOfYear();
        double season = Math.cos(2 * Math.PI * (day - 196) / 365.0) * Math.signum(lat) * Math.abs(lat) / 5;
        double mean = 33 - 0.45 * Math.abs(lat) + season;
        int[] codes = {0, 1, 2, 3, 45, 51, 61, 80, 95};
        int code = codes[(int) Math.abs(Math.round(lat * 7 + lon * 3 + day)) % codes.length];
        return String.format(Locale.US, "{\"latitude\":%.4f,\"longitude\":%.4f,"
                        + "\"current\":{\"temperature_2m\":%.1f,\"weather_code\":%d},"
                        + "\"daily\":{\"time\":[\"%s\"],\"temperature_2m_max\":[%.1f],\"temperature_2m_min\":[%.1f]}}",
                lat, lon, mean + 1, code, LocalDate.now(), mean + 5, mean - 5);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
