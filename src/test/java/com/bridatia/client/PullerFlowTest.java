package com.bridatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import standin.server.RelayServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PullerFlowTest extends Harness {

    private PullerActivity pullerScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent opened = loginOnScreen("0001", "123456", R.id.rbPuller);
        assertEquals(PullerActivity.class.getName(), opened.getComponent().getClassName());
        PullerActivity puller = Robolectric.buildActivity(PullerActivity.class, opened).setup().get();
        idleUntil("call state known", () -> CallSessionStore.snapshot().known);
        return puller;
    }

    private static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void loginScreenRefusesWhatTheRulesOrTheServerRefuse() {
        // The server address is set on the Settings screen.
        App.setBaseUrl("http://127.0.0.1:9");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("http://127.0.0.1:9", text(settings, R.id.etServer));
        settings.<EditText>findViewById(R.id.etServer).setText(server.url() + "/");
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals(server.url(), App.baseUrl());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        login.<EditText>findViewById(R.id.etAccount).setText("0001");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        login.<EditText>findViewById(R.id.etPassword).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil("refusal", () -> text(login, R.id.tvHint).equals("密码错误"));
        assertFalse(App.loggedIn());
    }

    @Test
    public void pullerDialsThroughTheSimAndFollowsTheCall() throws Exception {
        Peer sim = peer("0001", "", "sim");
        PullerActivity puller = pullerScreen();
        idleUntil("sim online", () -> text(puller, R.id.tvCardClient).equals("在线"));

        for (int id : new int[]{R.id.tvNum1, R.id.tvNum0, R.id.tvNum0, R.id.tvNum8, R.id.tvNum6, R.id.tvNum7}) {
            puller.findViewById(id).performClick();
        }
        puller.findViewById(R.id.tvNumDel).performClick();
        assertEquals("10086", text(puller, R.id.etPhone));
        puller.findViewById(R.id.btnCall).performClick();

        JSONObject dial = sim.await("command");
        assertEquals("dial", dial.getString("action"));
        String callId = dial.getJSONObject("params").getString("callId");
        assertEquals("10086", dial.getJSONObject("params").getString("number"));
        sim.send(new JSONObject().put("type", "ack").put("id", dial.getString("id")).put("code", 0).put("msg", "ok"));
        JSONObject call = new JSONObject().put("callId", callId).put("number", "10086");
        sim.send(new JSONObject().put("type", "event").put("event", "call_started").put("data", call));
        idleUntil("dialing", () -> text(puller, R.id.tvLastEvent).equals("插卡端正在呼叫 10086，等待对方接听"));
        sim.send(new JSONObject().put("type", "event").put("event", "call_connected")
                .put("data", new JSONObject(call.toString()).put("connectedAt", System.currentTimeMillis())));
        idleUntil("connected", () -> text(puller, R.id.tvLastEvent).equals("对方已接通，正在通话"));
        assertEquals(View.VISIBLE, puller.findViewById(R.id.tvCountDown).getVisibility());
        assertEquals(R.drawable.uncall, shadowOf(((ImageView) puller.findViewById(R.id.btnCall)).getDrawable()).getCreatedFromResId());

        puller.findViewById(R.id.btnCall).performClick();
        JSONObject hangup = sim.await("command");
        assertEquals("hangup", hangup.getString("action"));
        assertEquals(callId, hangup.getJSONObject("params").getString("callId"));
        sim.send(new JSONObject().put("type", "ack").put("id", hangup.getString("id")).put("code", 0));
        sim.send(new JSONObject().put("type", "event").put("event", "call_ended").put("data", call.put("durationSec", 3)));
        idleUntil("ended", () -> text(puller, R.id.tvLastEvent).equals("待拨号"));
        assertEquals(R.drawable.call, shadowOf(((ImageView) puller.findViewById(R.id.btnCall)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callLogListsEndedCallsNewestFirstAndRedials() throws Exception {
        Peer sim = peer("0001", "", "sim");
        loginOnScreen("0001", "123456", R.id.rbPuller);
        JSONArray events = new JSONArray()
                .put(new JSONObject().put("type", "event").put("event", "call_ended").put("ts", 1_000_000L)
                        .put("data", new JSONObject().put("callId", "a").put("number", "10010").put("durationSec", 12)))
                .put(new JSONObject().put("type", "event").put("event", "call_connected")
                        .put("data", new JSONObject().put("callId", "b").put("number", "10000")))
                .put(new JSONObject().put("type", "event").put("event", "call_failed").put("ts", 2_000_000L)
                        .put("data", new JSONObject().put("callId", "b").put("number", "10000")));
        assertEquals(0, sim.call("POST", "/api/report", new JSONObject().put("events", events)).getInt("code"));

        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = log.findViewById(R.id.lvCalls);
        idleUntil("call log", () -> list.getAdapter().getCount() == 2);
        assertTrue(list.getAdapter().getItem(0).toString().contains("10000   未接通"));
        assertTrue(list.getAdapter().getItem(1).toString().contains("10010   已接通   12秒"));

        shadowOf(list).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent redial = started(PullerActivity.class);
        assertEquals("10010", redial.getStringExtra("redial_number"));
    }

    @Test
    public void pullerSendsTheSavedSmsThroughTheSim() throws Exception {
        Peer sim = peer("0001", "", "sim");
        PullerActivity puller = pullerScreen();
        puller.findViewById(R.id.tvNum1).performClick();
        puller.findViewById(R.id.btnSendSms).performClick();
        assertEquals("请先编辑短信内容", ShadowToast.getTextOfLatestToast());

        puller.findViewById(R.id.btnEditSms).performClick();
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, started(SmsActivity.class)).setup().get();
        sms.<EditText>findViewById(R.id.etSmsContent).setText("明天见");
        sms.findViewById(R.id.btnSave).performClick();
        assertTrue(sms.isFinishing());

        puller.findViewById(R.id.btnSendSms).performClick();
        JSONObject command = sim.await("command");
        assertEquals("sms", command.getString("action"));
        assertEquals("明天见", command.getJSONObject("params").getString("content"));
        assertEquals("1", command.getJSONObject("params").getString("number"));
        sim.send(new JSONObject().put("type", "ack").put("id", command.getString("id")).put("code", 0));
        idleUntil("sms sent", () -> text(puller, R.id.tvLastEvent).equals("短信已下发到插卡端"));
    }

    @Test
    public void logoutReleasesTheDeviceBinding() throws Exception {
        PullerActivity puller = pullerScreen();
        String bound = new Peer(server.url(), "0001", "123456", "sim").call("GET", "/api/devices", null).toString();
        assertTrue(bound, bound.contains("\"role\":\"puller\""));

        puller.findViewById(R.id.btnLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(started(LoginActivity.class).getBooleanExtra("logout_notice", false));
        assertFalse(App.loggedIn());
        idleUntil("logout confirmed", () -> !App.hasPendingLogouts());
        assertFalse(peer("0001", "", "voice").call("GET", "/api/devices", null).toString().contains("\"role\":\"puller\""));
    }

    @Test
    public void expiredAccountEndsTheSessionAndReturnsToLogin() throws Exception {
        pullerScreen();
        idleUntil("session timing", () -> App.sessionExpiresAt() > 0);
        Net.event("check", null);
        Net.flush();
        awaitEvent(server, "0001", "check");

        server.advanceClock(RelayServer.ACCOUNT_VALIDITY_MS);
        idleUntil("session ended", () -> !App.loggedIn());
        assertEquals("账号已到24小时有效期，请重新生成账号", started(LoginActivity.class).getStringExtra("session_message"));
    }
}
