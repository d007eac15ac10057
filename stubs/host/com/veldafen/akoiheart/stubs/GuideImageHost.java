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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class GuideImageHost {

    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    /** The image folder; Maven runs in the project base dir. */
    private final Path root = Paths.get("stubs/guide-images").toAbsolutePath().normalize();
    private final String[] savedProxy = new String[PROXY_KEYS.length];
    private HttpServer server;

    /**
     * Starts the server on 127.0.0.1 (ephemeral port) and sets http.proxyHost=127.0.0.1,
     * http.proxyPort=port and clears http.nonProxyHosts.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            savedProxy[i] = System.getProperty(PROXY_KEYS[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    /** Stops the server and puts the proxy properties back as they were before start(). */
    public void stop() {
        server.stop(0);
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            if (savedProxy[i] == null) {
                System.clearProperty(PROXY_KEYS[i]);
            } else {
                System.setProperty(PROXY_KEYS[i], savedProxy[i]);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            // Through a proxy the target is "http://guide-images.example/sound_a/x.png": keep the path.
            Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        }
    }
}
