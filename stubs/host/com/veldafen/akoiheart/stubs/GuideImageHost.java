/*
 * Stand-in for the guide-image web host (http://guide-images.example/, Constants.GUIDE_IMG_*), for
 * the host (Robolectric) only: a small HTTP server on 127.0.0.1, on an ephemeral port, that serves
 * the placeholder images in stubs/guide-images/ by request path (GET /sound_a/guide_en1.png ->
 * stubs/guide-images/sound_a/guide_en1.png, image/png; anything else 404). start() also points the
 * JVM's http proxy settings at it, so the app's new URL("http://guide-images.example/...")
 * .openStream() (GuideFragment.DownloadImageTask) reaches it with the URLs left as they are: under
 * Robolectric java.net.URL is the JDK's own, whose default ProxySelector reads http.proxyHost /
 * http.proxyPort / http.nonProxyHosts at every connection. Through a proxy the request target is
 * the absolute URL, so only the URI's path is used. The https sets (manuals.example) are not
 * served. It is not compiled into the app.
 */
package com.veldafen.akoiheart.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GuideImageHost implements AutoCloseable {

    /** The image folder, relative to the working directory (Maven runs in the project base dir). */
    public static final String DEFAULT_ROOT = "stubs/guide-images";

    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final Path root;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String[] savedProxy;

    /** Serves {@link #DEFAULT_ROOT}. */
    public GuideImageHost() {
        this(new File(DEFAULT_ROOT));
    }

    public GuideImageHost(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    /**
     * Starts the server on 127.0.0.1 (ephemeral port) and sets http.proxyHost=127.0.0.1,
     * http.proxyPort=port and clears http.nonProxyHosts; returns the port. Calling it again while
     * running only returns the port.
     */
    public synchronized int start() throws IOException {
        if (server != null) {
            return getPort();
        }
        if (!Files.isDirectory(root)) {
            throw new IOException("guide image folder not found: " + root);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        savedProxy = new String[PROXY_KEYS.length];
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            savedProxy[i] = System.getProperty(PROXY_KEYS[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.clearProperty("http.nonProxyHosts");
        return getPort();
    }

    /** Stops the server and puts the proxy properties back as they were before start(). */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        server = null;
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            if (savedProxy[i] == null) {
                System.clearProperty(PROXY_KEYS[i]);
            } else {
                System.setProperty(PROXY_KEYS[i], savedProxy[i]);
            }
        }
        savedProxy = null;
    }

    @Override
    public void close() {
        stop();
    }

    /** The bound port, or -1 when not running. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** Paths requested so far (e.g. "/sound_a/guide_en1.png"), in order, served or not. */
    public List<String> getRequestedPaths() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Through a proxy the target is "http://guide-images.example/sound_a/x.png": keep the path.
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String method = exchange.getRequestMethod();
            Path file = path == null ? null : root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)
                    || !("GET".equals(method) || "HEAD".equals(method))) {
                byte[] body = "not found\n".getBytes("US-ASCII");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String name = file.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                            : "application/octet-stream");
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
