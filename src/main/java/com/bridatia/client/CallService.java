package com.bridatia.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service while logged in: keeps the socket and the puller's audio room up, and on the
 * sim device runs the server's commands through Telecom and SMS and reports the calls' events.
 */
public class CallService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "ydcall_service";
    private static final String LEDGER_KEY = "commandLedger";

    private static final DeviceCommandLedger ledger = new DeviceCommandLedger();
    private static boolean ledgerRestored;
    private static volatile boolean forceIdle;
    /** Dialled number -> callId of its dial command. */
    private static final Map<String, String> trackedCalls = new ConcurrentHashMap<>();
    /** The calls whose events were sent, newest last; a finished call sends nothing more. */
    private static final Map<String, CallRecord> records = new LinkedHashMap<String, CallRecord>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CallRecord> eldest) { return size() > 64; }
    };

    private static final class CallRecord {
        final String number;
        boolean started, finished;
        long connectedAt;
        CallRecord(String number) { this.number = number; }
    }

    private static final class Result {
        final int code;
        final String message;
        Result(int code, String message) { this.code = code; this.message = message; }
    }

    private final Net.CommandHandler commandHandler = this::onCommand;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
        restoreLedger();
        Net.addCommandHandler(commandHandler);
        Net.connectWs();
        if ("puller".equals(App.role())) AudioEngine.get().prewarmPuller();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!App.loggedIn()) { stopSelf(); return START_NOT_STICKY; }
        Net.connectWs();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Net.removeCommandHandler(commandHandler);
        Net.disconnectWs();
        AudioEngine.get().stopAll();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void startInForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(CHANNEL, "通话服务", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, LoginActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(App.appName())
                .setContentText("已登录 " + App.account() + "（" + App.role() + "）")
                .setContentIntent(open).setOngoing(true).build();
        boolean sim = isSimRole();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(NOTIFICATION_ID, n, sim
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTIFICATION_ID, n);
        } catch (RuntimeException e) {
            android.util.Log.w("YDCall", "Foreground start refused", e);
        }
    }

    private static boolean isSimRole() {
        return "sim".equals(App.role()) || "caller".equals(App.role());
    }

    private void onCommand(JSONObject m) {
        if (!"command".equals(m.optString("type")) || !isSimRole()) return;
        String id = m.optString("id");
        String action = m.optString("action");
        JSONObject params = m.optJSONObject("params");
        if (params == null) params = new JSONObject();
        synchronized (ledger) {
            int reserved = ledger.reserve(id, action + "|" + params, System.currentTimeMillis());
            if (reserved == DeviceCommandLedger.DUPLICATE) {
                DeviceCommandLedger.Entry done = ledger.get(id);
                Net.ack(id, done.code, done.message);
                return;
            }
            if (reserved == DeviceCommandLedger.CONFLICT) { Net.ack(id, 409, "指令编号重复但内容不同，已拒绝"); return; }
            if (reserved == DeviceCommandLedger.FULL) { Net.ack(id, 429, "指令过多，请稍后重试"); return; }
            saveLedger();
        }
        Result result;
        if ("dial".equals(action)) result = dial(params.optString("callId"), params.optString("number"));
        else if ("hangup".equals(action)) result = hangup();
        else if ("sms".equals(action)) result = sms(params.optString("number"), params.optString("content"));
        else result = new Result(400, "不支持的指令: " + action);
        synchronized (ledger) {
            ledger.complete(id, result.code, result.message);
            saveLedger();
        }
        Net.ack(id, result.code, result.message);
    }

    private Result dial(String callId, String number) {
        if (callId.isEmpty() || number.isEmpty()) return new Result(400, "缺少号码或通话编号");
        if (InCallServiceBridge.firstCall() != null) return new Result(409, "插卡端正在通话中");
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return new Result(403, "插卡端未授予拨号权限");
        }
        trackedCalls.put(number, callId);
        forceIdle = false;
        try {
            getSystemService(TelecomManager.class).placeCall(Uri.fromParts("tel", number, null), new Bundle());
            return new Result(0, "已拨号");
        } catch (RuntimeException e) {
            trackedCalls.remove(number);
            sendCallEvent("call_started", callId, record(callId, number), false);
            return new Result(500, "拨号失败: " + e.getMessage());
        }
    }

    private Result hangup() {
        forceIdle = true;
        InCallServiceBridge.disconnectAll();
        return new Result(0, "已挂断");
    }

    private Result sms(String number, String content) {
        if (number.isEmpty() || content.isEmpty()) return new Result(400, "缺少号码或短信内容");
        try {
            SmsManager sms = SmsManager.getDefault();
            // Up to 70 characters fit one message in any encoding; a longer text goes in parts.
            if (content.length() > 70) sms.sendMultipartTextMessage(number, null, sms.divideMessage(content), null, null);
            else sms.sendTextMessage(number, null, content, null, null);
            return new Result(0, "短信已发送");
        } catch (RuntimeException e) {
            return new Result(500, "短信发送失败: " + e.getMessage());
        }
    }

    private void restoreLedger() {
        synchronized (ledger) {
            if (ledgerRestored) return;
            ledgerRestored = true;
            try {
                JSONArray saved = new JSONArray(prefs().getString(LEDGER_KEY, "[]"));
                for (int i = 0; i < saved.length(); i++) {
                    JSONObject e = saved.getJSONObject(i);
                    ledger.restore(new DeviceCommandLedger.Entry(e.getString("id"), e.getString("fingerprint"),
                            e.getLong("createdAt"), e.getInt("code"), e.getString("message")));
                }
            } catch (Exception ignored) {}
        }
    }

    private static void saveLedger() {
        JSONArray saved = new JSONArray();
        for (DeviceCommandLedger.Entry e : ledger.snapshot()) {
            try {
                saved.put(new JSONObject().put("id", e.id).put("fingerprint", e.fingerprint)
                        .put("createdAt", e.createdAt).put("code", e.code).put("message", e.message));
            } catch (Exception ignored) {}
        }
        prefs().edit().putString(LEDGER_KEY, saved.toString()).apply();
    }

    private static SharedPreferences prefs() { return App.ctx().getSharedPreferences("ydcall", MODE_PRIVATE); }

    /** The callId of the dial command for that number, "" when none. */
    public static String trackedCallId(String number) {
        String id = number == null ? null : trackedCalls.get(number);
        return id == null ? "" : id;
    }

    public static boolean isForceIdle() { return forceIdle; }

    /** Turns the Telecom states of a tracked call into its call events, each sent once. */
    public static void onTelecomStateChanged(String callId, int state) {
        if (callId == null || callId.isEmpty()) return;
        synchronized (records) {
            CallRecord r = records.get(callId);
            if (r == null) {
                String number = "";
                for (Map.Entry<String, String> e : trackedCalls.entrySet()) if (callId.equals(e.getValue())) number = e.getKey();
                if (number.isEmpty()) return;
                r = record(callId, number);
            }
            if (r.finished) return;
            if (!r.started && state != Call.STATE_DISCONNECTED) sendCallEvent("call_started", callId, r, true);
            if (state == Call.STATE_ACTIVE && r.connectedAt == 0) {
                r.connectedAt = App.serverNow();
                sendCallEvent("call_connected", callId, r, true);
            } else if (state == Call.STATE_DISCONNECTED) {
                sendCallEvent(r.connectedAt > 0 ? "call_ended" : "call_failed", callId, r, true);
                trackedCalls.remove(r.number, callId);
            }
        }
    }

    private static CallRecord record(String callId, String number) {
        synchronized (records) {
            CallRecord r = new CallRecord(number);
            records.put(callId, r);
            return r;
        }
    }

    private static void sendCallEvent(String event, String callId, CallRecord r, boolean placed) {
        r.started = true;
        r.finished = !placed || "call_ended".equals(event) || "call_failed".equals(event);
        JSONObject d = new JSONObject();
        try {
            d.put("callId", callId);
            d.put("number", r.number);
            d.put("connectedAt", r.connectedAt);
            d.put("durationSec", r.connectedAt > 0 && r.finished ? Math.max(0, App.serverNow() - r.connectedAt) / 1000 : 0);
            d.put("placed", placed);
        } catch (Exception ignored) {}
        Net.event(event, d);
    }

    /** The session ended: the sim's live calls end, no call is tracked, and audio stops. */
    public static void onSessionInvalidated() {
        if (isSimRole()) InCallServiceBridge.disconnectAll();
        forceIdle = true;
        trackedCalls.clear();
        AudioEngine.get().stopAll();
    }
}
