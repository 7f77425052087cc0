package com.bridatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the puller's call display and the session rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @Before public void loggedInPuller() {
        App.saveSession("token-1", "0001", "puller", 0, 0);
        CallSessionStore.clear();
        assertTrue(CallSessionStore.acceptSnapshot(true, "", "", "idle", 0, 100, ""));
    }

    @Test
    public void callStoreDropsStaleEndingAndCompletedCallMessages() {
        assertTrue(CallSessionStore.acceptStatus("call_started", "c1", "10086", 0, 200, true));
        // Older than what the store already holds.
        assertFalse(CallSessionStore.acceptStatus("call_connected", "c1", "10086", 0, 150, true));
        assertEquals("dialing", CallSessionStore.snapshot().state);
        // Another call while one is live.
        assertFalse(CallSessionStore.acceptStatus("call_started", "c2", "10010", 0, 300, true));

        assertTrue(CallSessionStore.requestHangup("c1"));
        assertFalse(CallSessionStore.acceptStatus("call_connected", "c1", "10086", 0, 300, true));
        assertTrue(CallSessionStore.snapshot().isEnding());
        assertTrue(CallSessionStore.acceptStatus("call_ended", "c1", "10086", 0, 400, true));
        assertFalse(CallSessionStore.snapshot().isInCall());

        // A completed call is never revived, and its repeated end changes nothing.
        assertFalse(CallSessionStore.acceptStatus("call_connected", "c1", "10086", 0, 500, true));
        assertTrue(CallSessionStore.acceptStatus("call_ended", "c1", "10086", 0, 500, true));
        assertFalse(CallSessionStore.acceptSnapshot(true, "c1", "10086", "active", 0, 600, "c1"));
        assertEquals("c1", CallSessionStore.snapshot().completedCallId);
    }

    @Test
    public void pendingDialSurvivesASnapshotThatDoesNotNameIt() {
        assertTrue(CallSessionStore.beginDial("c3", "10000"));
        assertFalse(CallSessionStore.beginDial("c4", "10000"));
        assertFalse(CallSessionStore.acceptSnapshot(true, "", "", "idle", 0, 200, "other"));
        assertEquals("c3", CallSessionStore.snapshot().callId);
        assertTrue(CallSessionStore.acceptSnapshot(true, "", "", "idle", 0, 300, "c3"));
        assertFalse(CallSessionStore.snapshot().isInCall());
        // A refused dial leaves the store idle and not yet verified.
        CallSessionStore.acceptSnapshot(true, "", "", "idle", 0, 400, "");
        assertTrue(CallSessionStore.beginDial("c5", "10000"));
        assertTrue(CallSessionStore.acknowledgeDial("c5", false));
        assertFalse(CallSessionStore.snapshot().known);
    }

    @Test
    public void messagesAreScopedToTheCurrentAccount() throws Exception {
        Method scope = Net.class.getDeclaredMethod("scopeMessageToCurrentAccount", JSONObject.class);
        scope.setAccessible(true);
        JSONObject mine = new JSONObject().put("type", "status").put("from", new JSONObject().put("account", "0001"));
        JSONObject theirs = new JSONObject().put("type", "audio").put("from", new JSONObject().put("account", "0002"));
        JSONObject offline = new JSONObject().put("type", "device_offline").put("account", "0002");
        JSONObject devices = new JSONObject().put("type", "devices").put("data", new JSONArray()
                .put(new JSONObject().put("account", "0001").put("role", "sim"))
                .put(new JSONObject().put("account", "0002").put("role", "sim")));
        assertEquals(true, scope.invoke(null, mine));
        assertEquals(false, scope.invoke(null, theirs));
        assertEquals(false, scope.invoke(null, offline));
        assertEquals(true, scope.invoke(null, devices));
        assertEquals(1, devices.getJSONArray("data").length());
        assertEquals(true, scope.invoke(null, new JSONObject().put("type", "ping")));
    }

    @Test
    public void unsyncedLogoutBlocksTheSameAccountAndRoleUntilConfirmed() {
        App.setBaseUrl("http://127.0.0.1:9");
        assertTrue(App.queueLogoutAndClearSession("token-1"));
        assertFalse(App.loggedIn());
        assertTrue(App.hasPendingLogout("0001", "puller"));
        assertFalse(App.hasPendingLogout("0001", "sim"));
        String[] refused = new String[1];
        Net.login("0001", "123456", "puller", (json, error) -> refused[0] = error);
        assertEquals("上次退出尚未同步，请保持联网后重试", refused[0]);

        assertTrue(App.completePendingLogout("token-1"));
        assertFalse(App.hasPendingLogouts());
    }
}
