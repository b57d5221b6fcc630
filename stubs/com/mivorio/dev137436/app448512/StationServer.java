package com.mivorio.dev137436.app448512;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the station's streaming server, which can't be had here: a small HTTP server on
 * this machine. /live streams endless silent MPEG audio frames (128 kbit/s, mono) and counts each
 * open connection as a listener; /track.mp3 is a downloadable file of such frames with an ID3v1
 * tag; /7.html is the SHOUTcast status page computed from the server's own state.
 * Start it with: java StationServer [port] (default 18088).
 */
public class StationServer {
    static final String TITLE = "Station Tone";
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 417 bytes. */
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0xC0;
    }

    private final int port;
    private volatile HttpServer server;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public StationServer(int port) {
        this.port = port;
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/live", this::live);
        server.createContext("/track.mp3", this::track);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (server != null) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26); // 417 bytes at 16000 bytes/s, in real time
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void track(HttpExchange exchange) throws IOException {
        byte[] file = new byte[FRAME.length * 100 + 128];
        for (int i = 0; i < 100; i++) {
            System.arraycopy(FRAME, 0, file, i * FRAME.length, FRAME.length);
        }
        // ID3v1: "TAG", title 30, artist 30, album 30, year 4, comment 30, genre.
        int tag = FRAME.length * 100;
        put(file, tag, "TAG", 3);
        put(file, tag + 3, TITLE, 30);
        put(file, tag + 33, "Stand-in Station", 30);
        put(file, tag + 63, "Test Tones", 30);
        put(file, tag + 93, "2024", 4);
        file[file.length - 1] = (byte) 255;
        send(exchange, "audio/mpeg", file);
    }

    private static void put(byte[] target, int offset, String text, int length) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, target, offset, Math.min(length, bytes.length));
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
            body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + ",1,"
                    + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + TITLE
                    + "</body></html>";
        }
        send(exchange, "text/html", body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 18088);
        station.start();
        System.out.println("Station stand-in on http://localhost:" + station.getPort() + "/live");
    }
}
