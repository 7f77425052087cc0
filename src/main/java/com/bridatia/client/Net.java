/*
 * Handles the client's networking. REST calls go through a shared OkHttp client and deliver parsed
 * JSON to ResultCallbacks on OkHttp threads, while a single WebSocket per session token carries
 * hello and sync messages, heartbeats, audio, events and server pushes. Incoming socket messages
 * are scoped to the current account, filtered through CallSessionStore for puller and voice roles,
 * and then passed to the registered CommandHandlers. Events wait in a queue until the socket sends
 * them or flush posts them to /api/report. A single-threaded scheduler runs the 15-second loop,
 * reconnects, control timeouts and session-clear retries, and socket state is changed only under
 * wsLock.
 */
package com.bridatia.client;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/** 网络层：REST(OkHttp) + WebSocket */
public final class Net {

    /**
     * Media type attached to every JSON request body, including the "{}" placeholder that
     * requestAt sends for body-less POST, PUT and PATCH calls.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared client for all REST calls; callTimeout caps the whole call at 20 seconds, whatever
     * the connect, read and write timeouts allow individually.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();

    // The WebSocket is long-lived, so read and call timeouts are disabled.
    private static final OkHttpClient wsClient = client.newBuilder()
            .readTimeout(0, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build();

    /**
     * Serialized event messages waiting to be delivered. event adds them, successful socket sends
     * in event and onOpen remove them, and flush polls batches and re-adds a batch when its report
     * fails. It is concurrent because these run on caller, OkHttp and scheduler threads.
     */
    private static final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();

    // Single-threaded scheduler for reconnects, heartbeats, reports and timeouts.
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Current socket or null. It is volatile so that send, sendAudio, event and isConnected can
     * read it without the lock; every write to it happens under wsLock.
     */
    private static volatile WebSocket ws;
    /**
     * Guards ws, wsToken, reconnectScheduled, invalidatingToken, invalidationRetries and
     * storageFailureNotified, and serializes socket listener callbacks with connect and
     * disconnect.
     */
    private static final Object wsLock = new Object();
    /**
     * Token the current socket was opened with, or empty when there is no socket; comparing it
     * with App.token() tells whether the socket still belongs to the active session.
     */
    private static String wsToken = "";

    /**
     * Copy-on-write so fireCommand can iterate while handlers are added or removed on other
     * threads.
     */
    private static final List<CommandHandler> handlers = new CopyOnWriteArrayList<>();

    // Controls sent over the WebSocket, waiting for their control_result.
    private static final Map<String, ResultCallback> pendingControls = new ConcurrentHashMap<>();

    /**
     * Set when a reconnect is queued so that repeated failures queue only one; it is cleared in
     * onOpen and when the queued task runs.
     */
    private static volatile boolean reconnectScheduled = false;

    /**
     * compareAndSet on this flag lets startPeriodicFlush schedule its loop only once per process.
     */
    private static final AtomicBoolean periodicStarted = new AtomicBoolean(false);

    /**
     * Guards logoutWaiters; it is separate from wsLock because logout callbacks run on OkHttp
     * threads.
     */
    private static final Object logoutLock = new Object();
    /**
     * Keyed by token. A key's presence means a logout request for that token is in flight, and its
     * list holds the callbacks to notify when the request finishes.
     */
    private static final Map<String, List<ResultCallback>> logoutWaiters = new HashMap<>();

    /**
     * Token whose forced sign-out has not yet cleared the stored session; connectWs refuses to
     * connect with it, and isSessionInvalidating reports it.
     */
    private static volatile String invalidatingToken = "";
    /**
     * Tokens that already have a scheduled session-clear retry, so at most one retry is pending
     * per token.
     */
    private static final Set<String> invalidationRetries = new HashSet<>();
    /**
     * Tokens for which the storage-failure toast has been shown, so the toast appears once per
     * token until the session is cleared.
     */
    private static final Set<String> storageFailureNotified = new HashSet<>();

    // ================= Command handlers =================
    public interface CommandHandler { void onCommand(JSONObject msg); }

    /** Replaces all registered handlers with the given one. */
    public static void setCommandHandler(CommandHandler h) {
        // Clearing first leaves h as the only handler, or no handler at all when h is null.
        handlers.clear();
        if (h != null) handlers.add(h);
    }

    public static void addCommandHandler(CommandHandler h) {
        // The contains check keeps the same handler from being registered twice and called twice
        // per message.
        if (h != null && !handlers.contains(h)) handlers.add(h);
    }

    public static void removeCommandHandler(CommandHandler h) {
        handlers.remove(h);
    }

    /**
     * Account scoping runs before call filtering, and a message rejected by either step reaches no
     * handler. A handler that throws is skipped so the remaining handlers still run.
     */
    private static void fireCommand(JSONObject m) {
        if (!scopeMessageToCurrentAccount(m)) return;
        if (!reduceCallMessage(m)) return;
        for (CommandHandler h : handlers) {
            try { h.onCommand(m); } catch (Exception ignored) {}
        }
    }

    /** For puller and voice roles, lets CallSessionStore drop stale call messages. */
    private static boolean reduceCallMessage(JSONObject message) {
        // Roles other than puller and voice pass every message through unchanged.
        if (!"puller".equals(App.role()) && !"voice".equals(App.role())) return true;
        String type = message.optString("type");
        // A snapshot without a call object is passed on as idle with an empty id and number; when
        // a call object lacks a state field, optString yields "" rather than "idle".
        if ("call_snapshot".equals(type)) {
            JSONObject call = message.optJSONObject("call");
            return CallSessionStore.acceptSnapshot(
                    message.optBoolean("known", false), call == null ? "" : call.optString("callId"),
                    call == null ? "" : call.optString("number"), call != null ? call.optString("state") : "idle",
                    call == null ? 0L : call.optLong("connectedAt", 0L), message.optLong("updatedAt", 0L),
                    message.optString("completedCallId"));
        }
        // Only call_* status events are filtered, and one without a data object is dropped. The
        // time comes from serverTime, then ts, then 0, and placed defaults to true.
        if ("status".equals(type) && message.optString("event").startsWith("call_")) {
            JSONObject data = message.optJSONObject("data");
            return data != null && CallSessionStore.acceptStatus(
                    message.optString("event"), data.optString("callId"), data.optString("number"),
                    data.optLong("connectedAt", 0L), message.optLong("serverTime", message.optLong("ts", 0L)),
                    data.optBoolean("placed", true));
        }
        return true;
    }

    /**
     * Returns false to drop a message. status and audio are matched on from.account, while
     * call_snapshot, device_online and device_offline are matched on the top-level account field.
     * A devices list is filtered in place, and all other types pass. With no account logged in,
     * these scoped types are all dropped.
     */
    private static boolean scopeMessageToCurrentAccount(JSONObject message) {
        String type = message.optString("type");
        String account = App.account();
        if ("status".equals(type) || "audio".equals(type)) {
            JSONObject from = message.optJSONObject("from");
            return !account.isEmpty() && from != null && account.equals(from.optString("account"));
        }
        if ("call_snapshot".equals(type) || "device_online".equals(type) || "device_offline".equals(type)) {
            return !account.isEmpty() && account.equals(message.optString("account"));
        }
        if (!"devices".equals(type)) return true;
        JSONArray devices = message.optJSONArray("data");
        if (account.isEmpty() || devices == null) return false;
        // For account "a1" and data [{account:"a1"},{account:"b2"}], data is replaced by
        // [{account:"a1"}], so handlers see only this account's devices.
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && account.equals(device.optString("account"))) filtered.put(device);
        }
        try { message.put("data", filtered); } catch (Exception ignored) { return false; }
        return true;
    }

    // ================= REST =================
    public interface ResultCallback { void onResult(JSONObject json, String error); }

    /**
     * Resolves the base URL at call time, so a changed host applies to the next request.
     */
    private static void request(String path, String method, JSONObject body, String token, ResultCallback cb) {
        requestAt(App.baseUrl(), path, method, body, token, cb);
    }

    /**
     * Never blocks: the call is enqueued and cb runs later on an OkHttp thread. The HTTP status is
     * not inspected, so callers decide success from the JSON code field.
     */
    private static void requestAt(String base, String path, String method, JSONObject body, String token, ResultCallback cb) {
        Request.Builder b = new Request.Builder().url(base + path);
        // A null or empty token sends the request with no Authorization header.
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        if (body != null) {
            b.method(method, RequestBody.create(body.toString(), JSON));
        } else {
            // OkHttp requires a body for POST/PUT/PATCH
            if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))
                b.method(method, RequestBody.create("{}", JSON));
            else b.method(method, null);
        }
        client.newCall(b.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                deliver(cb, null, errorMessage(e));
            }
            @Override public void onResponse(Call call, Response r) {
                JSONObject json = null;
                String error = null;
                // try-with-resources closes the response even when reading or parsing throws.
                try (Response response = r) {
                    ResponseBody rb = response.body();
                    // An empty or non-object body makes the JSONObject constructor throw, so the
                    // callback gets a null json and an error text.
                    json = new JSONObject(rb == null ? "" : rb.string());
                } catch (Exception e) {
                    error = errorMessage(e);
                }
                deliver(cb, json, error);
            }
        });
    }

    /**
     * Uses a fixed user-facing message when the exception has no text or only whitespace.
     */
    private static String errorMessage(Exception e) {
        String text = e.getMessage();
        return text == null || text.trim().isEmpty() ? "网络请求失败，请稍后重试" : text;
    }

    private static void deliver(ResultCallback callback, JSONObject json, String error) {
        if (callback != null) {
            try {
                callback.onResult(json, error);
            } catch (Exception ignored) {
                // A failing callback must not break the OkHttp thread.
            }
        }
    }

    /**
     * Sent without a token, so it works before login.
     */
    public static void getHost(ResultCallback cb) { request("/api/get_host", "GET", null, null, cb); }

    public static void login(String account, String password, String role, ResultCallback cb) {
        // Refuse to log in again while a logout for the same account and role is still unsynced.
        if (App.hasPendingLogout(account, role)) {
            // The pending logout is retried now so that a later login attempt can succeed once the
            // server has confirmed it.
            flushPendingLogouts();
            if (cb != null) cb.onResult(null, "上次退出尚未同步，请保持联网后重试");
            return;
        }
        // put failures are ignored, so the request is still sent with whatever fields were set.
        JSONObject b = new JSONObject();
        try {
            b.put("account", account);
            b.put("password", password);
            b.put("deviceId", App.deviceId());
            b.put("role", role);
            b.put("appVersion", BuildConfig.VERSION_NAME);
            b.put("simState", "unknown");
        } catch (Exception ignored) {}
        request("/api/login", "POST", b, null, cb);
    }

    /**
     * Sends a control over HTTP. If the HTTP request fails, it is resent over the current WebSocket
     * and the result arrives as control_result or times out after 8 seconds.
     */
    public static void control(String action, JSONObject params, ResultCallback cb) {
        // These snapshots let the callback detect a logout or re-login that happened while the
        // request was in flight.
        String token = App.token();          // session snapshot at the time of the call
        String account = App.account();
        // The same id goes into the HTTP body and the WebSocket fallback, and it is the key that
        // control_result uses to find the waiting callback.
        String id = "ctl-" + UUID.randomUUID().toString();
        JSONObject b = new JSONObject();
        try {
            b.put("id", id); b.put("action", action);
            b.put("params", params == null ? new JSONObject() : params);
        } catch (Exception ignored) {}
        request("/api/control", "POST", b, token, (json, err) -> {
            // When the session changed, the result is discarded and cb gets a fixed error instead.
            if (!token.equals(App.token()) || !account.equals(App.account())) {
                if (cb != null) cb.onResult(null, "登录状态已改变，请重新操作");
                return;
            }
            // Only a reply with code 0 counts as success; a missing code reads as -1.
            if (err == null && json != null && json.optInt("code", -1) == 0) {
                if (cb != null) cb.onResult(json, null);
                return;
            }
            synchronized (wsLock) {
                WebSocket current = ws;
                // The fallback runs only on a transport error, not on a server reply with a
                // non-zero code, and only when the socket belongs to the token the call started
                // with.
                if (err != null && current != null && isCurrentSocketLocked(current, token)) {
                    JSONObject m = new JSONObject();
                    try {
                        m.put("type", "control");
                        m.put("id", id);
                        m.put("action", action);
                        m.put("params", params == null ? new JSONObject() : params);
                    } catch (Exception ignored) {}
                    // Registered before sending, so the entry already exists when onMessage
                    // processes the matching control_result.
                    if (cb != null) pendingControls.put(id, cb);
                    if (current.send(m.toString())) {
                        // Whichever comes first, the control_result or this 8-second timeout,
                        // removes the entry and calls cb, and the later one finds nothing. So cb
                        // fires at most once.
                        scheduler.schedule(() -> {
                            ResultCallback waiter = pendingControls.remove(id);
                            if (waiter != null) waiter.onResult(null, "指令超时，请确认插卡端在线");
                        }, 8, TimeUnit.SECONDS);
                        return;
                    }
                    // When the send is refused, the entry is removed and the original HTTP error
                    // is reported below.
                    pendingControls.remove(id);
                }
            }
            // Reached on a non-zero server code, on an unchanged session with no usable socket, or
            // when the socket send failed.
            if (cb != null) cb.onResult(json, err);
        });
    }
    public static void getDevices(ResultCallback cb) { request("/api/devices", "GET", null, App.token(), cb); }
    /**
     * The server is asked for at most the last 200 events.
     */
    public static void getEvents(ResultCallback cb) { request("/api/events?limit=200", "GET", null, App.token(), cb); }

    public static void logout() {
        logout(null);
    }

    /**
     * Queues the logout, clears the local session and submits the logout request.
     * Returns false if the logout could not be queued.
     */
    public static boolean logout(ResultCallback callback) {
        String token = App.token();
        // With no session, queued logouts are only retried and the call reports true.
        if (token.isEmpty()) {
            flushPendingLogouts();
            return true;
        }
        // The call service is told first. If queueing the logout fails, nothing else is torn down
        // and false is returned.
        CallService.onSessionInvalidated();
        if (!App.queueLogoutAndClearSession(token)) return false;
        CallSessionStore.clear();
        // The socket, queued events and waiting controls are all dropped so nothing from the old
        // session is sent afterwards; the dropped control callbacks are never called.
        disconnectWs();
        pending.clear();
        pendingControls.clear();
        // Only the task for this token is submitted now, with the caller's callback attached;
        // other queued logouts wait for flushPendingLogouts.
        for (App.PendingLogout task : App.pendingLogouts()) {
            if (task.token.equals(token)) {
                submitPendingLogout(task, callback);
                break;
            }
        }
        return true;
    }

    /** Resubmits every queued logout. */
    public static void flushPendingLogouts() {
        // Tasks already in flight are not resent; submitPendingLogout just keeps the existing
        // request.
        for (App.PendingLogout logout : App.pendingLogouts()) {
            submitPendingLogout(logout, null);
        }
    }

    private static void submitPendingLogout(App.PendingLogout task, ResultCallback callback) {
        // A second submit for a token whose request is in flight only adds its callback, so each
        // token has at most one logout request at a time.
        synchronized (logoutLock) {
            List<ResultCallback> waiters = logoutWaiters.get(task.token);
            if (waiters != null) {
                if (callback != null) waiters.add(callback);
                return;
            }
            waiters = new ArrayList<>();
            if (callback != null) waiters.add(callback);
            logoutWaiters.put(task.token, waiters);
        }
        // Uses the base URL stored with the task, so the logout goes to the server that issued the
        // token. With no body, requestAt sends "{}".
        requestAt(task.baseUrl, "/api/logout", "POST", null, task.token, (json, err) -> {
            String error = err;
            // Success needs code 0 and a stored completion in App. If storing fails, the task
            // stays queued for the next flush and waiters get an error.
            if (error == null && json != null && json.optInt("code", -1) == 0) {
                if (!App.completePendingLogout(task.token)) {
                    error = "服务器已退出，本机同步记录保存失败，将自动重试";
                }
            } else if (error == null) {
                error = json == null ? "退出尚未确认" : json.optString("msg", "退出尚未确认");
            }
            List<ResultCallback> waiters;
            synchronized (logoutLock) {
                // The key is removed before waiters are called, so a submit after this point
                // starts a new request.
                waiters = logoutWaiters.remove(task.token);
            }
            if (waiters != null) {
                for (ResultCallback waiter : waiters) {
                    try { waiter.onResult(json, error); } catch (Exception ignored) {}
                }
            }
        });
    }

    /** Revokes a login whose session could not be stored locally. */
    public static void abandonUnstoredLogin(String token) {
        // Fire-and-forget: no callback and no queueing, so a failed request is not retried.
        request("/api/logout", "POST", null, token, null);
    }

    public static void getSetting(ResultCallback cb) { request("/api/getSetting", "GET", null, App.token(), cb); }

    /** Requests a LiveKit token for the given room and identity. */
    public static void getLiveKitToken(String room, String identity, ResultCallback cb) {
        // Both values are URL-encoded, so a room or identity containing & or = cannot alter the
        // query.
        String path = "/api/livekit/token?room=" + encode(room) + "&identity=" + encode(identity);
        request(path, "GET", null, App.token(), cb);
    }
    private static String encode(String s) {
        if (s == null) s = "";
        // Null becomes "". URLEncoder uses form encoding, so spaces become +, and the raw string
        // is returned if encoding throws.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Each message gets a fresh UUID and the current time, so no two queued strings are equal and
     * removing one by value cannot remove another.
     */
    private static JSONObject eventMessage(String event, JSONObject data) {
        JSONObject e = new JSONObject();
        try {
            e.put("id", UUID.randomUUID().toString());
            e.put("type", "event");
            e.put("event", event);
            e.put("ts", System.currentTimeMillis());
            e.put("data", data == null ? new JSONObject() : data);
        } catch (Exception ignored) {}
        return e;
    }

    public static void event(String event, JSONObject data) {
        String json = eventMessage(event, data).toString();
        // Queued before sending, so the event survives a failed or missing socket and leaves later
        // through flush or onOpen.
        pending.add(json);
        // Try the WebSocket right away; on success the event leaves the queue.
        WebSocket current = ws;
        if (current != null && current.send(json)) pending.remove(json);
    }

    /** Sends a client log record, built by SafeClientLog, to the server as an event. */
    public static void reportNativeLog(String tag, JSONObject record) {
        JSONObject d = new JSONObject();
        // The tag and record travel inside the data of a native_log event and follow the same
        // queue as any other event.
        try { d.put("tag", tag); d.put("record", record); } catch (Exception ignored) {}
        event("native_log", d);
    }

    /**
     * Reports one event at once and waits for the server to take it, for callers that run on a
     * background coroutine; throws when the request fails or the server refuses it.
     */
    public static void suspendCall(String name, JSONObject data) throws IOException {
        // Blocks the calling thread and bypasses the pending queue, so a failure is reported only
        // by the exception and never retried here.
        JSONObject body = new JSONObject();
        try { body.put("events", new JSONArray().put(eventMessage(name, data))); } catch (Exception ignored) {}
        Request r = new Request.Builder().url(App.baseUrl() + "/api/report")
                .header("Authorization", "Bearer " + App.token())
                .post(RequestBody.create(body.toString(), JSON)).build();
        try (Response response = client.newCall(r).execute()) {
            ResponseBody rb = response.body();
            JSONObject json = new JSONObject(rb == null ? "" : rb.string());
            // A reply without a code counts as refused, with the server's msg or "<name> refused"
            // as the message.
            if (json.optInt("code", -1) != 0) throw new IOException(json.optString("msg", name + " refused"));
        } catch (org.json.JSONException ex) {
            // JSON parse errors are wrapped so callers handle only IOException.
            throw new IOException(ex);
        }
    }

    public static void ack(String id, int code, String msg) {
        JSONObject o = new JSONObject();
        // A null msg is sent as "ok".
        try { o.put("type", "ack"); o.put("id", id); o.put("code", code); o.put("msg", msg == null ? "ok" : msg); } catch (Exception ignored) {}
        send(o);
    }

    public static void send(JSONObject o) {
        WebSocket current = ws;
        // Best effort: without a socket the message is dropped, and a refused send is not
        // reported.
        if (current != null) current.send(o.toString());
    }

    public static void flush() {
        if (pending.isEmpty()) return;
        List<String> batch = new ArrayList<>();
        // At most 200 events per call; the rest wait for the next run.
        for (int i = 0; i < 200 && !pending.isEmpty(); i++) {
            String item = pending.poll();
            if (item != null) batch.add(item);
        }
        if (batch.isEmpty()) return;
        JSONArray arr = new JSONArray();
        // Entries that fail to parse are left out of the report and are lost.
        for (String s : batch) try { arr.put(new JSONObject(s)); } catch (Exception ignored) {}
        JSONObject body = new JSONObject();
        try { body.put("events", arr); } catch (Exception ignored) {}
        String token = App.token();
        String account = App.account();
        request("/api/report", "POST", body, token, (json, err) -> {
            boolean acknowledged = err == null && json != null && json.optInt("code", -1) == 0;
            // A failed batch is re-queued at the tail only while the same session is active; after
            // a logout or account change it is discarded.
            if (!acknowledged && token.equals(App.token()) && account.equals(App.account())) {
                pending.addAll(batch);
            }
        });
    }

    /** Every 15 seconds: resubmit logouts, report events, check expiry and keep the WebSocket alive. */
    public static void startPeriodicFlush() {
        if (!periodicStarted.compareAndSet(false, true)) return;
        // Starts immediately, then repeats 15 seconds after each run ends. Each step has its own
        // try so one failure does not skip the others.
        scheduler.scheduleWithFixedDelay(() -> {
            try { flushPendingLogouts(); } catch (Exception ignored) {}
            try { flush(); } catch (Exception ignored) {}
            try {
                // An expired session stops this run before any connect or heartbeat.
                if (expireSessionIfNeeded()) return;
                if (App.loggedIn()) {
                    WebSocket current = ws;
                    if (current == null) {
                        // connectWs does nothing when there is no token or when the token is being
                        // invalidated.
                        connectWs();
                    } else {
                        JSONObject hb = new JSONObject();
                        hb.put("type", "heartbeat");
                        hb.put("ts", System.currentTimeMillis());
                        current.send(hb.toString());
                    }
                }
            } catch (Exception e) {
                // Any failure in the heartbeat step leads to a connect attempt, which returns
                // early if a socket already exists for the current token.
                if (App.loggedIn()) connectWs();
            }
        }, 0, 15, TimeUnit.SECONDS);
    }

    // ================= Audio =================
    public static void sendAudio(final String codec, final byte[] data, final int len, final int seq) {
        WebSocket current = ws;
        // Audio is dropped rather than queued when there is no socket, and empty frames are
        // skipped.
        if (current == null || data == null || len <= 0) return;
        // Encodes only the first len bytes, with NO_WRAP keeping the Base64 text on one line
        // inside the JSON.
        String b64 = Base64.encodeToString(data, 0, len, Base64.NO_WRAP);
        JSONObject o = new JSONObject();
        try {
            o.put("type", "audio");
            o.put("codec", codec == null ? "pcm" : codec);
            o.put("data", b64);
            o.put("seq", seq);
            o.put("ts", System.currentTimeMillis());
        } catch (Exception ignored) {}
        current.send(o.toString());
    }

    public static void sendAudio(byte[] pcm, int len, int seq) { sendAudio("pcm", pcm, len, seq); }

    // ================= WebSocket =================
    public static void connectWs() {
        // An expired session is invalidated here instead of being connected.
        if (expireSessionIfNeeded()) return;
        synchronized (wsLock) {
            String token = App.token();
            if (token.isEmpty()) return;
            // No socket is opened for a token whose forced sign-out is still in progress.
            if (token.equals(invalidatingToken)) return;
            WebSocket current = ws;
            if (current != null) {
                // A socket for the same token is kept as is. Otherwise the old socket is detached
                // before cancel so its callbacks fail isCurrentSocketLocked.
                if (token.equals(wsToken)) return;
                ws = null;
                wsToken = "";
                current.cancel();
            }
            Request r = new Request.Builder()
                    .url(App.baseUrl().replaceFirst("^http", "ws") + "/ws?token=" + token)
                    .build();

            // Both fields are set while wsLock is held, and the listener callbacks also take
            // wsLock, so they never see a half-set pair.
            wsToken = token;
            ws = wsClient.newWebSocket(r, new WebSocketListener() {
                @Override public void onOpen(WebSocket webSocket, Response response) {
                    synchronized (wsLock) {
                        // A socket that opens after being replaced, or after the session changed,
                        // is cancelled at once.
                        if (!isCurrentSocketLocked(webSocket, token)) { webSocket.cancel(); return; }
                        reconnectScheduled = false;
                    // On every open the server gets hello and then sync before any queued events.
                    JSONObject h = new JSONObject();
                    try { h.put("type","hello"); h.put("deviceId",App.deviceId()); h.put("role",App.role()); h.put("version",BuildConfig.VERSION_NAME); } catch(Exception ignored){}
                    webSocket.send(h.toString());
                    JSONObject s = new JSONObject();
                    try { s.put("type","sync"); s.put("ts", System.currentTimeMillis()); } catch(Exception ignored){}
                    webSocket.send(s.toString());
                    // The queue's iterator tolerates removal during the loop; events whose send is
                    // refused stay queued.
                    for (String p : pending) if (webSocket.send(p)) pending.remove(p);
                    }
                }
                @Override public void onMessage(WebSocket webSocket, String text) {
                    synchronized (wsLock) {
                        if (!isCurrentSocketLocked(webSocket, token)) return;
                        try {
                        JSONObject m = new JSONObject(text);
                        String t = m.optString("type");
                        // A session message updates timing only when account, role and device id
                        // all match; it is not passed to handlers either way.
                        if ("session".equals(t)) {
                            if (App.account().equals(m.optString("account"))
                                    && App.role().equals(m.optString("role"))
                                    && App.deviceId().equals(m.optString("deviceId"))) {
                                App.updateSessionTiming(token, m.optLong("accountExpiresAt", 0L),
                                        m.optLong("serverTime", 0L));
                                expireSessionIfNeeded();
                            }
                            return;
                        }
                        // control_result and ping also reach the handlers before they are handled
                        // below.
                        fireCommand(m);
                        if ("control_result".equals(t)) {
                            // Null when the control already timed out, so a late result is
                            // ignored.
                            ResultCallback cb = pendingControls.remove(m.optString("id"));
                            if (cb != null) {
                                JSONObject r = new JSONObject();
                                // data is copied only when it is an object; otherwise
                                // getJSONObject throws and the result has no data.
                                try { r.put("code", m.optInt("code", -1)); r.put("msg", m.optString("msg", null)); if (m.has("data")) r.put("data", m.getJSONObject("data")); } catch (Exception ignored) {}
                                // The callback runs on the socket thread while wsLock is held.
                                cb.onResult(r, null);
                            }
                        } else if ("ping".equals(t)) {
                            // The server's ping is answered with a heartbeat message.
                            JSONObject p = new JSONObject();
                            p.put("type","heartbeat"); p.put("ts", System.currentTimeMillis());
                            webSocket.send(p.toString());
                        }
                    } catch (Exception ignored) {}
                    }
                }
                @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    // Only the current socket clears the state and schedules a reconnect in 3
                    // seconds; failures of replaced sockets are ignored.
                    synchronized (wsLock) { if (isCurrentSocketLocked(webSocket, token)) { ws = null; wsToken = ""; scheduleReconnect(); } }
                }
                @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Answers the server's close with the same code and reason to finish the close
                    // handshake.
                    synchronized (wsLock) { if (isCurrentSocketLocked(webSocket, token)) webSocket.close(code, reason); }
                }
                @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                    synchronized (wsLock) {
                        if (!isCurrentSocketLocked(webSocket, token)) return;
                        ws = null; wsToken = "";
                        // Close code 4001 ends the session with a re-login instead of a reconnect;
                        // the reason "account_expired" selects the expiry message.
                        if (code == 4001) {
                            forceReLogin(token, "account_expired".equals(reason)
                                    ? "账号已到24小时有效期，请重新生成账号" : "登录已失效，请重新登录");
                        } else scheduleReconnect();
                    }
                }
            });
        }
    }

    /**
     * Caller must hold wsLock. True only when the socket is still the current one and its token
     * matches both wsToken and the live session.
     */
    private static boolean isCurrentSocketLocked(WebSocket socket, String token) {
        return ws == socket && token.equals(wsToken) && token.equals(App.token());
    }

    private static void forceReLogin(String token, String reason) {
        // Posted to the main looper so the toast and startActivity run on the main thread; the
        // session may change before the post runs, hence the token check inside.
        new Handler(Looper.getMainLooper()).post(() -> {
        boolean cleared;
        boolean notifyFailure = false;
        synchronized (wsLock) {
            // The session has already moved on, so only this token's bookkeeping is cleared.
            if (!token.equals(App.token())) { storageFailureNotified.remove(token); if (token.equals(invalidatingToken)) invalidatingToken = ""; return; }
            // Set before teardown so connectWs and the periodic loop do not reconnect with this
            // token while its session is being cleared.
            invalidatingToken = token;
            CallService.onSessionInvalidated();
            disconnectWs();
            pending.clear();
            pendingControls.clear();
            // Whether the stored session was cleared decides below between the login screen and a
            // retry.
            cleared = App.clearSessionIfToken(token);
            CallSessionStore.clear();
            if (cleared) { invalidatingToken = ""; storageFailureNotified.remove(token); }
            else {
                notifyFailure = storageFailureNotified.add(token);
                // Clearing the stored session failed: retry once per token after 3 seconds.
                if (invalidationRetries.add(token)) scheduler.schedule(() -> {
                    synchronized (wsLock) { invalidationRetries.remove(token); }
                    forceReLogin(token, reason);
                }, 3, TimeUnit.SECONDS);
            }
        }
        // The call service is stopped whether or not clearing succeeded.
        try { App.ctx().stopService(new Intent(App.ctx(), CallService.class)); } catch (Exception ignored) {}
        if (!cleared) {
            if (notifyFailure) try { Toast.makeText(App.ctx(), "登录状态保存失败，已停止通话，正在自动重试", Toast.LENGTH_LONG).show(); } catch (Exception ignored) {}
            return;
        } try { Intent i = new Intent(App.ctx(), LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("session_message", reason); App.ctx().startActivity(i);
        } catch (Exception ignored) {}
        });
    }

    public static boolean expireSessionIfNeeded() {
        // Returns true when an expired session was handed to forceReLogin, which lets callers skip
        // connecting.
        if (!App.isSessionExpired()) return false;
        invalidateCurrentSession("账号已到24小时有效期，请重新生成账号");
        return true;
    }

    public static void invalidateCurrentSession(String reason) {
        String token = App.token();
        // With no session there is nothing to invalidate.
        if (!token.isEmpty()) forceReLogin(token, reason);
    }

    private static void scheduleReconnect() {
        synchronized (wsLock) {
            // A reconnect already queued absorbs this request, so bursts of failures produce one
            // attempt.
            if (reconnectScheduled) return;
            reconnectScheduled = true;
            // The flag is cleared before connecting, so a failure of the new attempt can schedule
            // another.
            scheduler.schedule(() -> { synchronized (wsLock) { reconnectScheduled = false;
                        if (App.loggedIn()) connectWs(); } }, 3, TimeUnit.SECONDS);
        }
    }
    public static void disconnectWs() {
        synchronized (wsLock) {
            // ws is cleared before cancel, so callbacks from the cancelled socket fail
            // isCurrentSocketLocked and trigger no reconnect.
            WebSocket current = ws; ws = null; wsToken = "";
            if (current != null) current.cancel();
        }
    }
    /**
     * True as soon as a socket object exists, even if it is still connecting.
     */
    public static boolean isConnected() { return ws != null; }
    public static boolean isSessionInvalidating() {
        // True only while the current token's forced sign-out has not cleared the stored session.
        String token = App.token();
        return !token.isEmpty() && token.equals(invalidatingToken);
    }
    public static String sessionFailureMessage() {
        // Returns a user-facing message while invalidation is retrying, otherwise "".
        return isSessionInvalidating() ? "登录状态保存失败，已停止通话，正在自动重试" : "";
    }

    /** Sends {type:"sync"} over the WebSocket, connecting first if there is none. */
    public static void requestSync() {
        WebSocket current = ws;
        // With no socket, connecting is enough, because onOpen sends sync itself.
        if (current == null) { connectWs(); return; }
        JSONObject m = new JSONObject();
        try { m.put("type", "sync"); m.put("ts", System.currentTimeMillis()); } catch (Exception ignored) {}
        // A send that throws is treated as a broken socket and leads to a connect attempt.
        try { current.send(m.toString()); } catch (Exception e) { connectWs(); }
    }
}
