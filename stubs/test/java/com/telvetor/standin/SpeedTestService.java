/*
 * Stand-in for the gl2jni native library: the gateway's speed-test side. A real HTTP service on
 * loopback for the client-to-gateway test (GET /speedtest/download.php, POST
 * /speedtest/upload.php, over the simulated link, Link), and the gateway-to-internet test,
 * measured for real against the given speed-test servers in a background thread.
 */
package com.telvetor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvetor.standin.net.Link;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

final class SpeedTestService {

    static final int DOWNLOAD_BYTES = 8 << 20;
    static final int UPLOAD_BYTES = 512 << 10;
    private static final byte[] BLOCK = new byte[64 << 10];
    private static HttpServer server;

    static {
        new Random(2024).nextBytes(BLOCK);
    }

    private SpeedTestService() {
    }

    /** Port of the client-to-gateway service, started on first use. */
    static synchronized int port() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/speedtest/download.php", SpeedTestService::download);
            server.createContext("/speedtest/upload.php", SpeedTestService::upload);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "gateway-speedtest");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void download(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, DOWNLOAD_BYTES);
        try (OutputStream out = exchange.getResponseBody()) {
            Link.send(out, BLOCK, DOWNLOAD_BYTES);
        }
    }

    private static void upload(HttpExchange exchange) throws IOException {
        long received = Link.receive(exchange.getRequestBody());
        byte[] body = ("received " + received).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void writeBytes(OutputStream out, long count) throws IOException {
        for (long left = count; left > 0; left -= BLOCK.length) {
            out.write(BLOCK, 0, (int) Math.min(BLOCK.length, left));
        }
    }

    /**
     * Starts the gateway-to-internet test: type 0 downloads, type 1 uploads, one connection per
     * listed server. The result key answers "0" until the measurement is done; "g2iServers" keeps
     * the servers of the last test.
     */
    static void startInternetTest(JSONObject gw, String servers, int type) throws Exception {
        String key = type == 0 ? "g2iDownload" : "g2iUpload";
        gw.put(key, "0");
        gw.put("g2iServers", servers);
        int generation = GatewayStandIn.generation;
        List<String> hosts = new ArrayList<>();
        for (String host : (servers == null ? "" : servers).split(",")) {
            if (!host.trim().isEmpty()) hosts.add(host.trim());
        }
        Thread thread = new Thread(() -> {
            String result = measure(hosts, type);
            synchronized (GatewayStandIn.class) {
                if (generation == GatewayStandIn.generation) {
                    try {
                        gw.put(key, result);
                    } catch (Exception ignored) {
                        // key and value are never null
                    }
                }
            }
        }, "gateway-to-internet-" + key);
        thread.setDaemon(true);
        thread.start();
    }

    /** Mbit/s over all connections together, or "0" when nothing was transferred. */
    private static String measure(List<String> hosts, int type) {
        AtomicLong bytes = new AtomicLong();
        List<Thread> connections = new ArrayList<>();
        long start = System.nanoTime();
        for (String host : hosts) {
            Thread t = new Thread(() -> bytes.addAndGet(type == 0 ? get(host) : post(host)));
            connections.add(t);
            t.start();
        }
        for (Thread t : connections) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "0";
            }
        }
        double seconds = (System.nanoTime() - start) / 1e9;
        if (bytes.get() == 0) return "0";
        return String.format(Locale.US, "%.2f", bytes.get() * 8 / seconds / 1e6);
    }

    private static long get(String host) {
        try {
            HttpURLConnection c = open("http://" + host + "/speedtest/random1000x1000.jpg");
            if (c.getResponseCode() != 200) return 0;
            try (InputStream in = c.getInputStream()) {
                return in.transferTo(OutputStream.nullOutputStream());
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static long post(String host) {
        String boundary = "----gatewaySpeedTest" + Long.toHexString(System.nanoTime());
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"myFile\"; filename=\"random.bin\""
                + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        try {
            HttpURLConnection c = open("http://" + host + "/speedtest/upload.php");
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setFixedLengthStreamingMode(head.length + UPLOAD_BYTES + tail.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(head);
                writeBytes(out, UPLOAD_BYTES);
                out.write(tail);
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) in.transferTo(OutputStream.nullOutputStream());
            }
            return code == 200 ? UPLOAD_BYTES : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setUseCaches(false);
        return c;
    }
}
