package com.bridatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.EditText;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.server.RelayServer;

/** Starts the stand-in server for each test and points the app at it, as the Settings screen does. */
public abstract class Harness {
    static final OkHttpClient http = new OkHttpClient();
    RelayServer server;
    private final java.util.List<Peer> peers = new java.util.ArrayList<>();

    @Before public void startServer() throws Exception {
        server = new RelayServer(Paths.get("stubs/server/accounts.txt"));
        server.start(0);
        App.setBaseUrl(server.url());
    }

    @After public void stopServer() throws Exception {
        for (Peer p : peers) p.ws.cancel();
        AudioEngine.get().stopAll();
        Net.disconnectWs();
        server.stop();
    }

    Peer peer(String account, String password, String role) throws Exception {
        Peer p = new Peer(server.url(), account, password, role);
        peers.add(p);
        return p;
    }

    /** Runs the main looper, as the phone would, until the condition holds. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delayed main-thread work (audio reports, watchdogs) come due. */
    static void passTime(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Logs in on the login screen as a user would; returns the screen it opens. */
    static Intent loginOnScreen(String account, String password, int roleButton) {
        Context app = RuntimeEnvironment.getApplication();
        if (roleButton == R.id.rbSim) {
            shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.<android.widget.RadioGroup>findViewById(R.id.rgroup).check(roleButton);
        login.<EditText>findViewById(R.id.etAccount).setText(account);
        login.<EditText>findViewById(R.id.etPassword).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil("login", login::isFinishing);
        assertTrue(App.loggedIn());
        return started(null);
    }

    /** The next screen the app started (of that class, when one is named), skipping other intents. */
    static Intent started(Class<?> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && (screen == null || screen.getName().equals(next.getComponent().getClassName()))) return next;
        }
        fail("no screen started");
        return null;
    }

    static JSONObject awaitEvent(RelayServer server, String account, String event) {
        JSONObject[] found = new JSONObject[1];
        idleUntil(event, () -> {
            for (JSONObject e : server.events(account)) if (event.equals(e.optString("event"))) found[0] = e;
            return found[0] != null;
        });
        return found[0];
    }

    /** Another device of the account, driven straight over the server's protocol. */
    static final class Peer extends WebSocketListener {
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        final String base, token;
        final WebSocket ws;

        Peer(String base, String account, String password, String role) throws Exception {
            this.base = base;
            JSONObject r = call("POST", "/api/login", new JSONObject().put("account", account)
                    .put("password", password).put("role", role).put("deviceId", role + "-peer"), null);
            assertEquals(r.toString(), 0, r.getInt("code"));
            token = r.getJSONObject("data").getString("token");
            ws = http.newWebSocket(new Request.Builder().url(base.replaceFirst("^http", "ws") + "/ws?token=" + token).build(), this);
            send(new JSONObject().put("type", "hello"));
        }

        JSONObject call(String method, String path, JSONObject body, String bearer) throws Exception {
            Request.Builder b = new Request.Builder().url(base + path);
            if (bearer != null) b.header("Authorization", "Bearer " + bearer);
            b.method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.parse("application/json")));
            try (Response response = http.newCall(b.build()).execute()) {
                return new JSONObject(response.body().string());
            }
        }

        JSONObject call(String method, String path, JSONObject body) throws Exception { return call(method, path, body, token); }

        void send(JSONObject m) { ws.send(m.toString()); }

        /** The next message of that type, skipping others, while the app's main thread runs. */
        JSONObject await(String type) {
            JSONObject[] found = new JSONObject[1];
            idleUntil(type, () -> {
                JSONObject m;
                while (found[0] == null && (m = inbox.poll()) != null) if (type.equals(m.optString("type"))) found[0] = m;
                return found[0] != null;
            });
            return found[0];
        }

        @Override public void onMessage(WebSocket ws, String text) {
            try { inbox.add(new JSONObject(text)); } catch (Exception ignored) {}
        }
    }
}
