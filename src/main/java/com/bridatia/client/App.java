/*
 * Holds the app-wide preference store and the login session kept in it, and wires up call
 * persistence, networking, audio and activity setup when the process starts. Session writes go
 * through commitDurably, which commits a batch of keys and on failure restores their earlier
 * values, so token, account, role, expiry and server-time offset change together. A ServerClock
 * anchor, set only after a successful save with a positive server time, lets serverNow advance on
 * the monotonic clock; clearing the token drops it. Logging out moves the token into a
 * pending-logout set with its base URL, account and role, where it stays until
 * completePendingLogout removes it.
 */
package com.bridatia.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class App extends Application {
    /**
     * Immutable record of one queued logout: the token plus the base URL, account and role that
     * queueLogoutAndClearSession stored under per-token keys.
     */
    public static final class PendingLogout {
        public final String token;
        public final String baseUrl;
        public final String account;
        public final String role;

        PendingLogout(String token, String baseUrl, String account, String role) {
            this.token = token;
            this.baseUrl = baseUrl;
            this.account = account;
            this.role = role;
        }
    }

    /**
     * Both are set in onCreate; every static accessor below assumes onCreate has already run.
     */
    private static Context ctx;
    private static SharedPreferences sp;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = getApplicationContext();
        sp = ctx.getSharedPreferences("ydcall", MODE_PRIVATE);
        // Call snapshots are stored under call* keys tagged with the owning account key; load
        // returns null for any other account, so one account never restores another's call. The
        // two false arguments are constants, so those flags always load as false.
        CallSessionStore.configure(new CallSessionStore.Persistence() {
            @Override public CallSessionStore.Snapshot load(String accountKey) {
                if (!accountKey.equals(sp.getString("callOwner", ""))) return null;
                return new CallSessionStore.Snapshot(
                        sp.getString("callId", ""),
                        sp.getString("callNumber", ""),
                        sp.getString("callPhase", "idle"),
                        sp.getLong("callConnectedAt", 0L),
                        false,
                        false,
                        sp.getBoolean("callMicMuted", false),
                        sp.getBoolean("callPlaybackMuted", false),
                        sp.getBoolean("callConfirmed", false),
                        sp.getLong("callUpdatedAt", 0L),
                        sp.getLong("callLocalMutationAt", 0L),
                        sp.getString("callCompletedId", ""));
            }
            @Override public void save(String accountKey, CallSessionStore.Snapshot state) {
                // commit is synchronous, so the snapshot is written when save returns.
                sp.edit().putString("callOwner", accountKey)
                        .putString("callId", state.callId)
                        .putString("callNumber", state.number)
                        .putString("callPhase", state.state)
                        .putLong("callConnectedAt", state.connectedAt)
                        .putBoolean("callMicMuted", state.micMuted)
                        .putBoolean("callPlaybackMuted", state.playbackMuted)
                        .putBoolean("callConfirmed", state.confirmed)
                        .putLong("callUpdatedAt", state.updatedAt)
                        .putLong("callLocalMutationAt", state.localMutationAt)
                        .putString("callCompletedId", state.completedCallId)
                        .commit();
            }
        });
        // Pending-logout flushing starts unconditionally, for every role; only audio setup below
        // depends on the role.
        Net.startPeriodicFlush();
        Net.flushPendingLogouts();
        // role() defaults to caller, so with no stored role audio is not initialised here.
        if (!"sim".equals(role()) && !"caller".equals(role())) AudioEngine.get().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Applied to every activity as it is created: portrait orientation and the screen kept
            // on.
            @Override public void onActivityCreated(Activity a, Bundle b) {
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    public static Context ctx() { return ctx; }

    /**
     * Returns a stable id: the stored one, else ANDROID_ID, else a random UUID when ANDROID_ID is
     * missing, empty or throws; whichever is chosen is committed so later calls return the same
     * value.
     */
    public static String deviceId() {
        String id = sp.getString("deviceId", null);
        if (id == null || id.isEmpty()) {
            try { id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
            catch (Exception e) { id = null; }
            if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
            sp.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    public static String baseUrl() {
        String v = sp.getString("baseUrl", "");
        // An empty stored value falls back to the built-in default server.
        return v == null || v.isEmpty() ? "http://203.0.113.10:8080" : v;
    }
    public static void setBaseUrl(String v) { sp.edit().putString("baseUrl", v).apply(); }

    public static String token() { String t = sp.getString("token", ""); return t != null ? t : ""; }
    /**
     * Null when no anchor exists; volatile so serverNow, which is not synchronized, sees the
     * latest anchor.
     */
    private static volatile ServerClock clock;

    /**
     * Clearing the token (null or empty) also removes the expiry and offset and drops the clock
     * anchor, so serverNow falls back to the plain wall clock.
     */
    public static synchronized void setToken(String v) {
        String value = v == null ? "" : v;
        SharedPreferences.Editor editor = sp.edit().putString("token", value);
        if (value.isEmpty()) {
            editor.remove("accountExpiresAt").remove("serverTimeOffset");
        }
        editor.commit();
        if (value.isEmpty()) clock = null;
    }

    public static synchronized boolean saveSession(
            String authToken, String accountName, String accountRole, long expiresAt, long serverNow) {
        // Offset is server minus device time, e.g. serverNow 10,500 with device time 10,000 gives
        // 500; a non-positive serverNow stores 0 and leaves no anchor.
        long offset = serverNow > 0 ? serverNow - System.currentTimeMillis() : 0L;
        boolean saved = commitDurably(
                sp.edit()
                        .putString("token", authToken)
                        .putString("account", accountName)
                        .putString("role", accountRole)
                        .putLong("accountExpiresAt", Math.max(0L, expiresAt))
                        .putLong("serverTimeOffset", offset),
                "token", "account", "role", "accountExpiresAt", "serverTimeOffset");
        // The anchor changes only after the batch is committed, so in-memory time never runs ahead
        // of stored state.
        if (saved) anchorServerClock(serverNow);
        return saved;
    }

    public static synchronized boolean updateSessionTiming(
            String expectedToken, long expiresAt, long serverNow) {
        // Applies only to the session that made the request; a token changed or cleared meanwhile
        // makes this a no-op returning false.
        if (expectedToken.isEmpty() || !expectedToken.equals(token())) return false;
        // Without a server time the stored offset is kept, though anchorServerClock below still
        // drops the anchor.
        long offset = serverNow > 0 ? serverNow - System.currentTimeMillis() : sp.getLong("serverTimeOffset", 0L);
        boolean saved = commitDurably(
                sp.edit()
                        .putLong("accountExpiresAt", Math.max(0L, expiresAt))
                        .putLong("serverTimeOffset", offset),
                "accountExpiresAt", "serverTimeOffset");
        if (saved) anchorServerClock(serverNow);
        return saved;
    }

    private static void anchorServerClock(long serverNow) {
        clock = serverNow > 0 ? new ServerClock(serverNow) : null;
    }

    // Monotonic server time when an anchor exists; otherwise wall clock plus the stored offset.
    public static long serverNow() {
        ServerClock anchor = clock;
        if (anchor != null) {
            // Example: anchor serverAt 1,000,000; 2.5 s later nanoTime has advanced 2,500,000,000
            // ns, giving 1,002,500. Negative elapsed time is clamped to 0.
            return anchor.serverAt + Math.max(0L, (System.nanoTime() - anchor.nanoAt) / 1_000_000L);
        }
        return System.currentTimeMillis() + sp.getLong("serverTimeOffset", 0L);
    }

    public static long sessionExpiresAt() { return sp.getLong("accountExpiresAt", 0L); }

    /**
     * An expiry of 0 means none is known, so the session never counts as expired; a logged-out
     * state is never expired either.
     */
    public static boolean isSessionExpired() {
        long expiresAt = sessionExpiresAt();
        return loggedIn() && expiresAt > 0 && serverNow() >= expiresAt;
    }

    public static synchronized boolean clearSessionIfToken(String expectedToken) {
        // Same token guard as updateSessionTiming, so a stale caller cannot clear a newer session.
        // Account and role stay stored.
        if (expectedToken.isEmpty() || !expectedToken.equals(token())) return false;
        boolean cleared = commitDurably(
                sp.edit()
                        .remove("token")
                        .remove("accountExpiresAt")
                        .remove("serverTimeOffset"),
                "token", "accountExpiresAt", "serverTimeOffset");
        if (cleared) {
            clock = null;
        }
        return cleared;
    }

    private static Set<String> pendingLogoutTokens() {
        return new HashSet<>(sp.getStringSet("pendingLogoutTokens", Collections.emptySet()));
    }

    private static String logoutKey(String token, String field) {
        return "pendingLogout." + token + "." + field;
    }

    /**
     * Snapshots all preferences before committing. If commit fails, each listed key is written
     * back to its prior String, Long or string-set value, or removed if it was absent, and false
     * is returned. Keys not listed are not restored.
     */
    private static boolean commitDurably(SharedPreferences.Editor editor, String... rollbackKeys) {
        Map<String, ?> before = sp.getAll();
        if (editor.commit()) return true;
        SharedPreferences.Editor rollback = sp.edit();
        for (String key : rollbackKeys) {
            Object value = before.get(key);
            if (value instanceof String) {
                rollback.putString(key, (String) value);
            } else if (value instanceof Long) {
                rollback.putLong(key, (Long) value);
            } else if (value instanceof Set) {
                rollback.putStringSet(key, new HashSet<>((Set<String>) value));
            } else {
                rollback.remove(key);
            }
        }
        rollback.commit();
        return false;
    }

    /**
     * Records the logout and clears the session in one batch: the token joins the pending set, its
     * base URL, account and role are stored under per-token keys, and token, expiry and offset are
     * removed. If the commit fails nothing changes and the clock is kept.
     */
    public static synchronized boolean queueLogoutAndClearSession(String expectedToken) {
        if (expectedToken.isEmpty() || !expectedToken.equals(token())) return false;
        // pendingLogoutTokens returns a fresh HashSet, so adding here leaves the stored set
        // untouched until the commit.
        Set<String> tokens = pendingLogoutTokens();
        tokens.add(expectedToken);
        boolean saved = commitDurably(
                sp.edit()
                        .putStringSet("pendingLogoutTokens", tokens)
                        .putString(logoutKey(expectedToken, "baseUrl"), baseUrl())
                        .putString(logoutKey(expectedToken, "account"), account())
                        .putString(logoutKey(expectedToken, "role"), role())
                        .remove("token")
                        .remove("accountExpiresAt")
                        .remove("serverTimeOffset"),
                "pendingLogoutTokens", logoutKey(expectedToken, "baseUrl"),
                logoutKey(expectedToken, "account"), logoutKey(expectedToken, "role"),
                "token", "accountExpiresAt", "serverTimeOffset");
        if (saved) {
            clock = null;
        }
        return saved;
    }

    /**
     * Built from the pending token set, so order follows HashSet iteration and is unspecified; a
     * missing base URL defaults to the current one, a missing account or role to empty.
     */
    public static synchronized List<PendingLogout> pendingLogouts() {
        List<PendingLogout> result = new ArrayList<>();
        for (String token : pendingLogoutTokens()) {
            result.add(new PendingLogout(
                    token,
                    sp.getString(logoutKey(token, "baseUrl"), baseUrl()),
                    sp.getString(logoutKey(token, "account"), ""),
                    sp.getString(logoutKey(token, "role"), "")));
        }
        return result;
    }

    public static synchronized boolean completePendingLogout(String token) {
        Set<String> tokens = pendingLogoutTokens();
        // A token that is not pending counts as already completed, so repeated completion returns
        // true without writing.
        if (!tokens.remove(token)) return true;
        return commitDurably(
                sp.edit()
                        .putStringSet("pendingLogoutTokens", tokens)
                        .remove(logoutKey(token, "baseUrl"))
                        .remove(logoutKey(token, "account"))
                        .remove(logoutKey(token, "role")),
                "pendingLogoutTokens", logoutKey(token, "baseUrl"), logoutKey(token, "account"), logoutKey(token, "role"));
    }

    public static boolean hasPendingLogouts() {
        return !pendingLogouts().isEmpty();
    }

    /**
     * Matches only entries whose saved base URL equals the current one, so a logout queued against
     * another server does not count.
     */
    public static boolean hasPendingLogout(String accountName, String accountRole) {
        for (PendingLogout pending : pendingLogouts()) {
            if (pending.baseUrl.equals(baseUrl())
                    && pending.account.equals(accountName)
                    && pending.role.equals(accountRole)) return true;
        }
        return false;
    }

    public static String account() { String t = sp.getString("account", ""); return t != null ? t : ""; }
    public static void setAccount(String v) { sp.edit().putString("account", v).apply(); }
    public static String role() { 
        String r = sp.getString("role", "caller");
        // 空值/null 默认 caller
        if (r == null || r.isEmpty()) r = "caller";
        return r;
    }
    public static void setRole(String v) { sp.edit().putString("role", v).apply(); }
    public static boolean dialerAuthCancelled() { return sp.getBoolean("dialerAuthCancelled", false); }
    public static void setDialerAuthCancelled(boolean v) { sp.edit().putBoolean("dialerAuthCancelled", v).apply(); }
    public static String appName() { try { return ctx.getString(R.string.app_name); } catch (Exception e) { return "YX语音"; } }
    /**
     * A stored token is not enough: while Net reports the session as invalidating, the user counts
     * as logged out.
     */
    public static boolean loggedIn() { return !token().isEmpty() && !Net.isSessionInvalidating(); }

    public static String wsUrl() {
        String u = baseUrl();
        String ws = u.replaceFirst("^http", "ws");
        return ws + "/ws?token=" + token();
    }

    /**
     * Pairs a server timestamp with System.nanoTime at creation so serverNow can add monotonic
     * elapsed time unaffected by wall clock changes.
     */
    private static final class ServerClock {
        final long serverAt;
        final long nanoAt;

        ServerClock(long serverAt) {
            this.serverAt = serverAt;
            nanoAt = System.nanoTime();
        }
    }
}
