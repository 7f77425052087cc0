package com.bridatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.android.internal.telecom.IInCallAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimDeviceTest extends Harness {

    private Peer simLoggedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceSmsCapable(true);
        Intent opened = loginOnScreen("0001", "", R.id.rbSim);
        assertEquals(SimActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildService(CallService.class).create();
        Peer puller = peer("0001", "123456", "puller");
        // The sim device is online once its socket said hello.
        idleUntil("sim online", () -> {
            try { return puller.call("GET", "/api/devices", null).getJSONArray("data").toString().contains("\"online\":true,\"loggedIn\":true,\"loginAt\""); }
            catch (Exception e) { return false; }
        });
        return puller;
    }

    private static JSONObject control(Peer puller, String id, String action, JSONObject params) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        Thread t = new Thread(() -> {
            try { reply[0] = puller.call("POST", "/api/control", new JSONObject().put("id", id).put("action", action).put("params", params)); }
            catch (Exception ignored) {}
        });
        t.start();
        idleUntil(action + " reply", () -> !t.isAlive());
        return reply[0];
    }

    @Test
    public void dialCommandPlacesTheCallOnceAndAcks() throws Exception {
        Peer puller = simLoggedIn();
        JSONObject params = new JSONObject().put("callId", "c-1").put("number", "10086");
        JSONObject first = control(puller, "ctl-1", "dial", params);
        assertEquals(first.toString(), 0, first.getInt("code"));
        TelecomManager tm = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
        assertEquals(Uri.fromParts("tel", "10086", null), shadowOf(tm).getLastOutgoingCall().address);
        assertEquals("c-1", CallService.trackedCallId("10086"));

        // The same command again acks its stored result and places nothing.
        JSONObject again = control(puller, "ctl-1", "dial", params);
        assertEquals(0, again.getInt("code"));
        assertEquals(1, shadowOf(tm).getAllOutgoingCalls().size());
        // The same id with other params is a conflict.
        JSONObject conflict = control(puller, "ctl-1", "dial", new JSONObject().put("callId", "c-2").put("number", "10010"));
        assertEquals(409, conflict.getInt("code"));
        assertEquals(1, shadowOf(tm).getAllOutgoingCalls().size());
    }

    @Test
    public void trackedCallStatesBecomeCallEventsOnTheServer() throws Exception {
        Peer puller = simLoggedIn();
        control(puller, "ctl-2", "dial", new JSONObject().put("callId", "c-9").put("number", "10010"));
        CallService.onTelecomStateChanged("c-9", Call.STATE_DIALING);
        CallService.onTelecomStateChanged("c-9", Call.STATE_ACTIVE);
        CallService.onTelecomStateChanged("c-9", Call.STATE_ACTIVE);
        CallService.onTelecomStateChanged("c-9", Call.STATE_DISCONNECTED);
        CallService.onTelecomStateChanged("c-9", Call.STATE_DISCONNECTED);

        assertEquals("call_started", puller.await("status").getString("event"));
        JSONObject connected = puller.await("status");
        assertEquals("call_connected", connected.getString("event"));
        assertTrue(connected.getJSONObject("data").getLong("connectedAt") > 0);
        JSONObject ended = puller.await("status");
        assertEquals("call_ended", ended.getString("event"));
        assertEquals("10010", ended.getJSONObject("data").getString("number"));
        assertEquals("sim", ended.getJSONObject("from").getString("role"));
        long events = server.events("0001").stream().filter(e -> e.optString("event").startsWith("call_")).count();
        assertEquals(3, events);
        assertEquals("", CallService.trackedCallId("10010"));
    }

    @Test
    public void hangupAndSmsCommandsRunOnTheSim() throws Exception {
        Peer puller = simLoggedIn();
        JSONObject hung = control(puller, "ctl-3", "hangup", new JSONObject().put("callId", "c-1"));
        assertEquals(hung.toString(), 0, hung.getInt("code"));
        assertTrue(CallService.isForceIdle());
        JSONObject sent = control(puller, "ctl-4", "sms", new JSONObject().put("number", "10086").put("content", "hi"));
        assertEquals(sent.toString(), 0, sent.getInt("code"));
        android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
        assertEquals("hi", shadowOf(sms).getLastSentTextMessageParams().getText());
        assertFalse(control(puller, "ctl-5", "reboot", new JSONObject()).getInt("code") == 0);
    }

    @Test
    public void commandWithNoSimOnlineIsRefused() throws Exception {
        Peer puller = peer("0002", "123456", "puller");
        JSONObject reply = control(puller, "ctl-6", "dial", new JSONObject().put("callId", "c").put("number", "1"));
        assertNotNull(reply);
        assertFalse(reply.getInt("code") == 0);
    }

    @Test
    public void incomingRingingCallIsRejected() throws Exception {
        List<String> telecomCalls = new ArrayList<>();
        Call call = Shadow.newInstanceOf(Call.class);
        Call.Details details = Shadow.newInstanceOf(Call.Details.class);
        ReflectionHelpers.setField(details, "mCallDirection", Call.Details.DIRECTION_INCOMING);
        ReflectionHelpers.setField(details, "mHandle", Uri.fromParts("tel", "13800000000", null));
        shadowOf(call).setDetails(details);
        shadowOf(call).setState(Call.STATE_RINGING);
        shadowOf(call).setInCallAdapter(new InCallAdapter((IInCallAdapter) Proxy.newProxyInstance(
                IInCallAdapter.class.getClassLoader(), new Class<?>[]{IInCallAdapter.class},
                (proxy, method, args) -> { telecomCalls.add(method.getName()); return null; })));
        App.saveSession("t", "0001", "sim", 0, 0);

        Robolectric.buildService(InCallServiceBridge.class).create().get().onCallAdded(call);
        assertTrue(telecomCalls.toString(), telecomCalls.contains("disconnectCall"));
        assertEquals(null, InCallServiceBridge.activeCall);
    }

    @Test
    public void bootRestartsTheServiceOrAsksTheUserByRole() {
        Application app = RuntimeEnvironment.getApplication();
        App.saveSession("t", "0001", "sim", 0, 0);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A puller on SDK 34 and later may not open the microphone from the background.
        App.saveSession("t", "0001", "puller", 0, 0);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
