/*
 * Base for Robolectric tests that talk to a local BackendServer built from its seed data: before
 * each test it starts the server, points GlobalVars' API and socket URLs at it and signs in the
 * default seeded user, and after each test it stops the server. Subclasses call api for direct
 * HTTP requests as any user, peer for another member's socket, goOffline to clear the active
 * network, and waitFor to run the main looper while background calls finish.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.jaldarix.backend.BackendServer;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in from the seed, signed in as Claire.
 */
public abstract class BackendTestCase {
    protected BackendServer backend;
    protected Context ctx;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.fromSeed();
        backend.start(0, 0);
        // Set before any screen opens, since WebSocketClient reads WS_URL when it connects.
        GlobalVars.API_URL = backend.getApiUrl();
        GlobalVars.WS_URL = backend.getSocketUrl();
        ctx = RuntimeEnvironment.getApplication();
        signIn("claire-dubois");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    // Stores the user and its token as sign-in does
    protected void signIn(String userUrl) {
        // The user is parsed from the server's own JSON for it and stored apart from its token;
        // Helper.checkiFAuth needs both entries.
        AppDatasManager.setAppDatas(ctx, new Gson().fromJson(backend.selfJson(userUrl), User.class), "user");
        AppDatasManager.setAppDatas(ctx, backend.tokenOf(userUrl), "token");
    }

    protected void goOffline() {
        // A null active network makes Helper.isOnline return false from then on in the test.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // A call to the backend as that user; a form body makes it a POST
    protected String api(String userUrl, String path, String form) throws Exception {
        // path is appended as given, so it carries its own query, e.g.
        // "messages?user_url=...&offset=0".
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.getApiUrl() + path).openConnection();
        conn.setRequestProperty("Authorization", backend.tokenOf(userUrl));
        // A null form sends a GET; writing a body after setDoOutput makes HttpURLConnection send a
        // POST.
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for an error status, so a failing request fails the
        // test instead of returning an error body.
        try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole body as one token; an empty body
            // has no token and gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Another member's live chat connection, keeping what it receives.
     */
    protected static class Peer extends WebSocketClient {
        /**
         * Messages are added on the socket's thread while the test thread reads the list, so a
         * copy-on-write list is used.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        Peer(String url, String token) {
            super(URI.create(url), Collections.singletonMap("Authorization", token));
        }

        void sendTo(String userUrl, String message) {
            // The JSON is joined as text with no escaping, so userUrl and message must hold no
            // quotes or backslashes.
            send("{\"user_to\":\"" + userUrl + "\",\"message\":\"" + message + "\"}");
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    protected Peer peer(String userUrl) throws Exception {
        Peer peer = new Peer(backend.getSocketUrl(), backend.tokenOf(userUrl));
        // connectBlocking returns only after the handshake, so the peer can send at once.
        peer.connectBlocking();
        return peer;
    }

    // Lets time pass on the main looper until the condition holds, for 10 s at most
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms from now; the condition is checked after each idle step, before
        // the deadline check, so a condition met in the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moves the main looper's clock 20 ms forward and runs what is due, so posted UI
            // callbacks happen; the sleep below gives real background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
