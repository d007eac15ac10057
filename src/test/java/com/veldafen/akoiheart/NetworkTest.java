/*
 * Each test starts an HTTP server on a free loopback port. Its handler records every request as
 * method, URI and body. It answers a small JSON object with 200 for the /api/status path, and a
 * plain 500 error for any other path. A test executes a task, and waitForCallback spins the main
 * looper until done records the outcome. The test then checks that flag, the reply and the
 * recorded request.
 */
package com.veldafen.akoiheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.veldafen.akoiheart.network.SendGetAsyncTask;
import com.veldafen.akoiheart.network.SendPostAsyncTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The GET and POST tasks against a small local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler adds to it on its own thread.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String base;
    /**
     * Null until a callback arrives; waitForCallback clears it first.
     */
    private Boolean success;
    private JSONObject reply;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; the real port is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            // Only the path is compared, so a query string does not change the outcome.
            boolean ok = exchange.getRequestURI().getPath().equals("/api/status");
            byte[] out = (ok ? "{\"return\":0,\"state\":\"on\"}" : "server error").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(ok ? 200 : 500, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getTaskHandsJsonReplyToCallbackAndFailsOnErrorReply() throws Exception {
        JSONObject params = new JSONObject().put("ssid", "home").put("pswd", "secret");
        new SendGetAsyncTask(context, base + "/api/status", params, this::done).execute();
        waitForCallback();
        assertTrue(success);
        assertEquals("on", reply.getString("state"));

        // The 500 reply ends in a false outcome with no JSON.
        new SendGetAsyncTask(context, base + "/api/broken", params, this::done).execute();
        waitForCallback();
        assertFalse(success);
        assertNull(reply);
        // The params are sent as a query string in insertion order; the body is empty, hence the
        // trailing space.
        assertEquals("GET /api/status?ssid=home&pswd=secret ", received.get(0));
    }

    @Test
    public void postTaskSendsParamsAsJsonBodyAndHandsReplyToCallback() throws Exception {
        JSONObject params = new JSONObject().put("device_id", "D0:5F:B8:00:00:01").put("onoff", "on");
        new SendPostAsyncTask(context, base + "/api/status", params, this::done).execute();
        waitForCallback();
        assertTrue(success);
        assertEquals(0, reply.getInt("return"));
        // The request body is the params object's JSON text.
        assertEquals("POST /api/status " + params, received.get(0));
    }

    private void done(boolean ok, JSONObject data) {
        success = ok;
        reply = data;
    }

    /** The request runs on AsyncTask's thread; the callback comes through the main looper. */
    private void waitForCallback() throws InterruptedException {
        // Cleared so an earlier result is not taken for this one.
        success = null;
        // Up to 200 passes, 25 ms apart (about 5 s), idling the main looper each time.
        for (int i = 0; i < 200 && success == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback", success != null);
    }
}
