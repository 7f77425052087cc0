// Stand-in for the app's relay server, which can't be had here: a plain server on loopback that
// does the routing the app reads and writes (REST under /api and the WebSocket /ws), over OkHttp's
// mockwebserver. State lives in memory; accounts come from stubs/server/accounts.txt.
package standin.server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayServer extends Dispatcher {
    public static final long ACCOUNT_VALIDITY_MS = 24 * 60 * 60 * 1000L;
    static final long ACK_TIMEOUT_MS = 5_000L;

    private static final class Session {
        final String token, account, role, deviceId;
        Session(String token, String account, String role, String deviceId) {
            this.token = token; this.account = account; this.role = role; this.deviceId = deviceId;
        }
    }

    private static final class Conn {
        final WebSocket ws;
        final Session session;
        volatile boolean online;
        volatile long loginAt;
        Conn(WebSocket ws, Session session) { this.ws = ws; this.session = session; }
    }

    private static final class CallState {
        String callId = "", number = "", state = "", completedCallId = "";
        long connectedAt, updatedAt;
    }

    private final Map<String, String> passwords;
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2);
    private final Map<String, Session> sessions = new HashMap<>();
    /** account|role -> the deviceId that holds that role until it logs out. */
    private final Map<String, String> bindings = new HashMap<>();
    private final Map<String, Long> firstLogin = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, CallState> calls = new HashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, CompletableFuture<JSONObject>> acks = new ConcurrentHashMap<>();
    private volatile long clockOffset;

    public RelayServer(Path accounts) throws IOException {
        passwords = new HashMap<>();
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) passwords.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        server.setDispatcher(this);
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        timers.scheduleWithFixedDelay(this::closeExpired, 500, 500, TimeUnit.MILLISECONDS);
    }

    public String url() { return "http://127.0.0.1:" + server.getPort(); }

    public void stop() throws IOException {
        timers.shutdownNow();
        for (Conn c : conns) c.ws.close(1001, "server stopped");
        server.shutdown();
    }

    /** Moves this server's clock on, as time passing would. */
    public void advanceClock(long ms) { clockOffset += ms; }

    long now() { return System.currentTimeMillis() + clockOffset; }

    /** The events an account's devices have reported, oldest first. */
    public synchronized List<JSONObject> events(String account) {
        return new ArrayList<>(events.getOrDefault(account, new ArrayList<>()));
    }

    public static void main(String[] args) throws Exception {
        RelayServer relay = new RelayServer(Paths.get("stubs/server/accounts.txt"));
        relay.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server listening on " + relay.url());
        Thread.currentThread().join();
    }

    // ================= REST =================

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        try {
            JSONObject body = new JSONObject(request.getBodySize() > 0 ? request.getBody().readUtf8() : "{}");
            if ("/ws".equals(path)) return socket(url.queryParameter("token"));
            if ("/api/login".equals(path)) return reply(login(body));
            if ("/api/get_host".equals(path)) return ok(new JSONObject().put("url", "http://" + url.host() + ":" + url.port()));
            String auth = request.getHeader("Authorization");
            Session s = session(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "");
            if (s == null) return reply(result(401, "登录已失效，请重新登录", null));
            switch (path) {
                case "/api/logout": logout(s); return ok(null);
                case "/api/report": {
                    JSONArray list = body.optJSONArray("events");
                    for (int i = 0; list != null && i < list.length(); i++) event(s, list.getJSONObject(i));
                    return ok(null);
                }
                case "/api/events": return ok(eventList(s.account, url.queryParameter("limit")));
                case "/api/control": return reply(control(s, body).get());
                case "/api/devices": {
                    JSONArray devices = devices(s.account);
                    broadcast(s.account, null, new JSONObject().put("type", "devices").put("data", devices));
                    return ok(devices);
                }
                case "/api/livekit/token": return reply(liveKitToken(s, url));
                case "/api/getSetting": return ok(new JSONObject());
                default: return reply(result(404, "未知接口 " + path, null)).setResponseCode(404);
            }
        } catch (Exception e) {
            return reply(result(500, String.valueOf(e.getMessage()), null)).setResponseCode(500);
        }
    }

    private static JSONObject result(int code, String msg, Object data) {
        try {
            JSONObject r = new JSONObject().put("code", code).put("msg", msg);
            return data == null ? r : r.put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse reply(JSONObject json) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }

    private static MockResponse ok(Object data) throws Exception { return reply(result(0, "ok", data)); }

    private synchronized Session session(String token) {
        Session s = sessions.get(token);
        return s == null || now() >= expiresAt(s.account) ? null : s;
    }

    private synchronized long expiresAt(String account) {
        Long first = firstLogin.get(account);
        return first == null ? Long.MAX_VALUE : first + ACCOUNT_VALIDITY_MS;
    }

    private synchronized JSONObject login(JSONObject b) throws Exception {
        String account = b.optString("account"), role = b.optString("role"), deviceId = b.optString("deviceId");
        String password = passwords.get(account);
        if (password == null) return result(1001, "账号不存在", null);
        if ("puller".equals(role) && !password.equals(b.optString("password"))) return result(1002, "密码错误", null);
        if (!role.matches("puller|sim|caller|voice") || deviceId.isEmpty()) return result(1003, "角色或设备无效", null);
        String bound = bindings.get(account + "|" + role);
        if (bound != null && !bound.equals(deviceId)) return result(1004, "该账号的此角色已在其他设备登录，请先在原设备退出", null);
        firstLogin.putIfAbsent(account, now());
        if (now() >= expiresAt(account)) return result(1005, "账号已到24小时有效期，请重新生成账号", null);
        bindings.put(account + "|" + role, deviceId);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(token, account, role, deviceId));
        return result(0, "ok", new JSONObject().put("token", token).put("role", role)
                .put("accountExpiresAt", expiresAt(account)).put("serverTime", now()));
    }

    private synchronized void logout(Session s) throws Exception {
        sessions.remove(s.token);
        bindings.remove(s.account + "|" + s.role, s.deviceId);
        for (Conn c : conns) if (c.session == s) { conns.remove(c); c.ws.close(1000, "logout"); }
        offline(s);
    }

    private synchronized JSONArray eventList(String account, String limit) {
        List<JSONObject> all = events.getOrDefault(account, new ArrayList<>());
        int n = limit == null ? all.size() : Math.min(all.size(), Math.max(0, Integer.parseInt(limit)));
        return new JSONArray(all.subList(all.size() - n, all.size()));
    }

    private JSONObject liveKitToken(Session s, HttpUrl url) throws Exception {
        String room = String.valueOf(url.queryParameter("room")), identity = String.valueOf(url.queryParameter("identity"));
        if (!room.equals("ydcall-" + s.account)) return result(403, "无权进入该音频房间", null);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (room + "\n" + identity + "\n" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
        return result(0, "ok", new JSONObject().put("url", "ws://127.0.0.1:" + server.getPort() + "/rtc").put("token", token));
    }

    // ================= Routing =================

    /** Stores an event and hands a call event to the account's other devices as status. */
    private synchronized void event(Session s, JSONObject e) throws Exception {
        JSONObject stored = new JSONObject(e.toString()).put("recvAt", now())
                .put("from", from(s));
        events.computeIfAbsent(s.account, k -> new ArrayList<>()).add(stored);
        String name = e.optString("event");
        if (!name.startsWith("call_")) return;
        JSONObject data = e.optJSONObject("data") == null ? new JSONObject() : e.optJSONObject("data");
        CallState call = calls.computeIfAbsent(s.account, k -> new CallState());
        boolean placed = data.optBoolean("placed", true);
        if ("call_ended".equals(name) || "call_failed".equals(name) || ("call_started".equals(name) && !placed)) {
            if (call.callId.isEmpty() || call.callId.equals(data.optString("callId"))) {
                call.completedCallId = data.optString("callId");
                call.callId = ""; call.number = ""; call.state = ""; call.connectedAt = 0;
            }
        } else if (name.matches("call_(started|dialing|alerting|connected)")) {
            if (!data.optString("callId").equals(call.callId)) call.connectedAt = 0;
            call.callId = data.optString("callId");
            call.number = data.optString("number");
            if ("call_connected".equals(name)) {
                call.state = "active";
                call.connectedAt = data.optLong("connectedAt", now());
            } else if (!"active".equals(call.state)) call.state = "dialing";
        }
        call.updatedAt = now();
        broadcast(s.account, s, new JSONObject().put("type", "status").put("event", name).put("data", data)
                .put("from", from(s)).put("serverTime", call.updatedAt));
    }

    /** Sends a command to the account's online sim device and waits for its ack. */
    private CompletableFuture<JSONObject> control(Session s, JSONObject b) throws Exception {
        CompletableFuture<JSONObject> done = new CompletableFuture<>();
        String id = b.optString("id", UUID.randomUUID().toString());
        JSONObject command = new JSONObject().put("type", "command").put("id", id)
                .put("action", b.optString("action")).put("params", b.optJSONObject("params") == null ? new JSONObject() : b.optJSONObject("params"));
        acks.put(id, done);
        int sent = 0;
        for (Conn c : conns) {
            if (c.online && c.session.account.equals(s.account) && c.session.role.matches("sim|caller") && c.ws.send(command.toString())) sent++;
        }
        if (sent == 0) {
            acks.remove(id);
            done.complete(result(2001, "插卡端不在线", null));
        } else {
            timers.schedule(() -> {
                if (acks.remove(id, done)) done.complete(result(2002, "插卡端未响应，请稍后重试", null));
            }, ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        return done;
    }

    private synchronized JSONArray devices(String account) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> b : bindings.entrySet()) {
            String[] key = b.getKey().split("\\|");
            if (!key[0].equals(account)) continue;
            long loginAt = 0;
            boolean online = false;
            for (Conn c : conns) {
                if (c.online && c.session.account.equals(account) && c.session.role.equals(key[1]) && c.session.deviceId.equals(b.getValue())) {
                    online = true;
                    loginAt = Math.max(loginAt, c.loginAt);
                }
            }
            list.put(new JSONObject().put("account", account).put("role", key[1]).put("deviceId", b.getValue())
                    .put("online", online).put("loggedIn", true).put("loginAt", loginAt));
        }
        return list;
    }

    private static JSONObject from(Session s) throws Exception {
        return new JSONObject().put("account", s.account).put("role", s.role).put("deviceId", s.deviceId);
    }

    /** To every open socket of the account except the sender's own session. */
    private void broadcast(String account, Session except, JSONObject message) {
        String text = message.toString();
        for (Conn c : conns) if (c.session.account.equals(account) && c.session != except) c.ws.send(text);
    }

    private synchronized void offline(Session s) throws Exception {
        broadcast(s.account, null, new JSONObject().put("type", "device_offline").put("account", s.account)
                .put("role", s.role).put("deviceId", s.deviceId));
        broadcast(s.account, null, new JSONObject().put("type", "devices").put("data", devices(s.account)));
    }

    private void closeExpired() {
        for (Conn c : conns) {
            if (now() >= expiresAt(c.session.account)) { conns.remove(c); c.ws.close(4001, "account_expired"); }
        }
    }

    // ================= WebSocket =================

    private MockResponse socket(String token) {
        Session s = session(token == null ? "" : token);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private Conn conn;

            @Override public void onOpen(WebSocket ws, Response response) {
                if (s == null) { ws.close(4001, "invalid_token"); return; }
                conn = new Conn(ws, s);
                conns.add(conn);
            }

            @Override public void onMessage(WebSocket ws, String text) {
                if (conn == null) return;
                try { message(conn, new JSONObject(text)); } catch (Exception ignored) {}
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, reason); }

            @Override public void onClosed(WebSocket ws, int code, String reason) { gone(); }

            @Override public void onFailure(WebSocket ws, Throwable t, Response response) { gone(); }

            private void gone() {
                if (conn == null || !conns.remove(conn)) return;
                try { offline(conn.session); } catch (Exception ignored) {}
            }
        });
    }

    private void message(Conn c, JSONObject m) throws Exception {
        Session s = c.session;
        if (session(s.token) == null) { conns.remove(c); c.ws.close(4001, "invalid_token"); return; }
        switch (m.optString("type")) {
            case "hello":
                synchronized (this) {
                    c.online = true;
                    c.loginAt = now();
                    c.ws.send(new JSONObject().put("type", "session").put("account", s.account).put("role", s.role)
                            .put("deviceId", s.deviceId).put("accountExpiresAt", expiresAt(s.account)).put("serverTime", now()).toString());
                    broadcast(s.account, null, new JSONObject().put("type", "devices").put("data", devices(s.account)));
                    broadcast(s.account, s, new JSONObject().put("type", "device_online").put("account", s.account)
                            .put("role", s.role).put("deviceId", s.deviceId).put("loginAt", c.loginAt));
                }
                break;
            case "sync": c.ws.send(snapshot(s.account).toString()); break;
            case "event": event(s, m); break;
            case "ack": {
                CompletableFuture<JSONObject> waiter = acks.remove(m.optString("id"));
                if (waiter != null) waiter.complete(result(m.optInt("code", -1), m.optString("msg"), null));
                break;
            }
            case "control":
                control(s, m).thenAccept(r -> {
                    try { c.ws.send(new JSONObject(r.toString()).put("type", "control_result").put("id", m.optString("id")).toString()); }
                    catch (Exception ignored) {}
                });
                break;
            case "command":
                for (Conn sim : conns) {
                    if (sim.online && sim.session.account.equals(s.account) && sim.session.role.matches("sim|caller")) sim.ws.send(m.toString());
                }
                break;
            case "audio": broadcast(s.account, s, new JSONObject(m.toString()).put("from", from(s))); break;
            default: break; // heartbeat and anything else is taken quietly
        }
    }

    private synchronized JSONObject snapshot(String account) throws Exception {
        CallState call = calls.computeIfAbsent(account, k -> new CallState());
        JSONObject m = new JSONObject().put("type", "call_snapshot").put("account", account).put("known", true)
                .put("updatedAt", call.updatedAt).put("completedCallId", call.completedCallId);
        if (!call.callId.isEmpty()) {
            m.put("call", new JSONObject().put("callId", call.callId).put("number", call.number)
                    .put("state", call.state).put("connectedAt", call.connectedAt));
        }
        return m;
    }
}
