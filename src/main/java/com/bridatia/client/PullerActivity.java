package com.bridatia.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dial-pad screen whose call display always comes from CallSessionStore snapshots; it sends dial,
 * hangup and sms requests through Net.control and shows the sim and voice device status from
 * server messages.
 */
public class PullerActivity extends Activity {

    private final Handler handler = new Handler();
    private AudioManager audioManager;
    private ToneGenerator toneGenerator;
    private TextView etPhone, tvTicket, tvCardClient, tvVoiceClient,
            tvLastEvent, tvCountDown;
    private ImageView btnCall, iconMute, iconMicMute, iconSpeaker;

    private boolean calling = false, muted = false, micMuted = false, destroyed;
    private String currentCallId = "";
    private boolean visible = false;
    private boolean micBlinkOn = false;

    private final Handler micHandler = new Handler();
    /**
     * Blinks the mic icon every 120 ms while in a call, unmuted and speaking locally; otherwise it
     * restores the resting alpha. It stops reposting itself once the screen is hidden or
     * destroyed, so onResume has to post it again.
     */
    private final Runnable micBlinker = new Runnable() {
        @Override public void run() {
            if (!visible || destroyed || iconMicMute == null) return;
            boolean blink = calling
                    && !micMuted
                    && LiveKitAudio.INSTANCE.localSpeaking();
            if (blink) {
                micBlinkOn = !micBlinkOn;
                iconMicMute.setAlpha(micBlinkOn ? 0.35f : 1f);
            } else {
                micBlinkOn = false;
                iconMicMute.setAlpha(micMuted ? 0.5f : 1f);
            }
            micHandler.postDelayed(this, 120);
        }
    };

    private final Net.CommandHandler commandHandler = this::onServerMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, this returns before any view is bound. canRender and onResume rely
        // on tvLastEvent staying null in that case.
        if (!App.loggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_puller);
        PermissionSetup.install(this);
        LoginActivity.startCallService();
        if (hasMicrophonePermission()) {
            AudioEngine.get().syncPullerCallState();
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, 102);
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // If construction fails, toneGenerator stays null and all key tones are skipped.
        try { toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME); }
        catch (Exception ignored) {}

        etPhone = findViewById(R.id.etPhone);
        tvTicket = findViewById(R.id.tvTicket);
        tvCardClient = findViewById(R.id.tvCardClient);
        tvVoiceClient = findViewById(R.id.tvVoiceClient);
        tvLastEvent = findViewById(R.id.tvLastEvent);
        tvCountDown = findViewById(R.id.tvCountDown);
        btnCall = findViewById(R.id.btnCall);
        iconMute = findViewById(R.id.iconMute);
        iconMicMute = findViewById(R.id.iconMicMute);
        iconSpeaker = findViewById(R.id.iconSpeaker);

        tvTicket.setText(App.account());

        bindDigit(R.id.tvNum1, "1"); bindDigit(R.id.tvNum2, "2"); bindDigit(R.id.tvNum3, "3");
        bindDigit(R.id.tvNum4, "4"); bindDigit(R.id.tvNum5, "5"); bindDigit(R.id.tvNum6, "6");
        bindDigit(R.id.tvNum7, "7"); bindDigit(R.id.tvNum8, "8"); bindDigit(R.id.tvNum9, "9");
        bindDigit(R.id.tvNumStar, "*"); bindDigit(R.id.tvNum0, "0"); bindDigit(R.id.tvNumJin, "#");
        bindDigit(R.id.tvNumAdd, "+");
        findViewById(R.id.tvNumDel).setOnClickListener(v -> {
            String s = etPhone.getText().toString();
            if (!s.isEmpty()) etPhone.setText(s.substring(0, s.length() - 1));
            playClick();
        });

        btnCall.setOnClickListener(v -> {
            String number = etPhone.getText().toString().trim();
            // An empty number is rejected only when idle. During a call the same button always
            // hangs up.
            if (!calling && number.isEmpty()) {
                Toast.makeText(this, "请输入号码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (calling) doHangup(); else doDial(number);
        });

        iconMute.setOnClickListener(v -> {
            muted = !muted;
            iconMute.setAlpha(muted ? 0.5f : 1.0f);
            AudioEngine.get().setPlaybackMutedByUser(muted);
            Toast.makeText(this, muted ? "已静音" : "取消静音", Toast.LENGTH_SHORT).show();
        });
        iconMicMute.setOnClickListener(v -> {
            micMuted = !micMuted;
            iconMicMute.setAlpha(micMuted ? 0.5f : 1.0f);
            AudioEngine.get().setMicrophoneMutedByUser(micMuted);
            Toast.makeText(this, micMuted ? "麦克风已关闭" : "麦克风已打开", Toast.LENGTH_SHORT).show();
        });
        iconSpeaker.setOnClickListener(v -> {
            boolean on = !AudioEngine.get().isSpeaker();
            AudioEngine.get().setSpeaker(on);
            if (audioManager != null) audioManager.setSpeakerphoneOn(on);
            Toast.makeText(this, on ? "免提已开" : "已切回听筒", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btnEditSms).setOnClickListener(v ->
                startActivity(new Intent(this, SmsActivity.class)));
        findViewById(R.id.btnSendSms).setOnClickListener(v -> sendSms());
        findViewById(R.id.tvCallLog).setOnClickListener(v ->
                startActivity(new Intent(this, CallLogActivity.class)));
        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());

        renderCallState();
        applyRedial(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyRedial(intent);
    }

    private void applyRedial(Intent intent) {
        // A redial never interrupts a call. The extra is then left on the intent and is applied on
        // a later call to this method.
        if (intent == null || calling) return;
        String number = intent.getStringExtra("redial_number");
        if (number == null || number.trim().isEmpty()) return;
        number = number.trim();
        etPhone.setText(number);
        doDial(number);
        // Removed after dialing so the same intent, handed back by getIntent or setIntent, does
        // not dial twice.
        intent.removeExtra("redial_number");
    }

    private void bindDigit(int viewId, String digit) {
        findViewById(viewId).setOnClickListener(v -> {
            etPhone.setText(etPhone.getText().toString() + digit);
            playDigitTone(digit);
        });
    }

    private void playDigitTone(String digit) {
        if (toneGenerator == null || digit == null || digit.isEmpty()) return;
        try {
            ensureKeyAudioAudible();
            char c = digit.charAt(0);
            int tone;
            // The DTMF digit tones are consecutive constants, so '7' maps to TONE_DTMF_0 + 7. '+'
            // reuses the '#' tone.
            if (c >= '0' && c <= '9') tone = ToneGenerator.TONE_DTMF_0 + (c - '0');
            else if (c == '*') tone = ToneGenerator.TONE_DTMF_S;
            else if (c == '#' || c == '+') tone = ToneGenerator.TONE_DTMF_P;
            else return;
            toneGenerator.startTone(tone, 100);
        } catch (Exception ignored) {}
    }

    private void playClick() {
        if (toneGenerator == null) return;
        try {
            ensureKeyAudioAudible();
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 60);
        } catch (Exception ignored) {}
        if (audioManager != null) try { audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK); }
        catch (Exception ignored) {}
    }

    private void ensureKeyAudioAudible() {
        if (audioManager == null) return;
        try {
            // Only a silent music stream is raised, to a third of the maximum but at least 1. With
            // a maximum of 15 that gives 5, and with 2 it gives 1. Flags 0 means no volume UI is
            // shown.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, max / 3), 0);
            }
        } catch (Exception ignored) {}
    }

    private void doDial(String number) {
        if (!hasMicrophonePermission()) {
            requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, 102);
            Toast.makeText(this,
                    "请允许录音权限后再拨打，否则对方听不到你的声音",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Each attempt gets a fresh id, which later dial and hangup replies are matched against.
        String callId = "c-" + UUID.randomUUID().toString();
        // When the store refuses the dial, nothing is sent. The screen re-renders and asks the
        // server for a sync instead.
        if (!CallSessionStore.beginDial(callId, number)) {
            renderCallState();
            Toast.makeText(this, "正在核实通话状态，请稍后重试",
                    Toast.LENGTH_SHORT).show();
            Net.requestSync();
            return;
        }
        renderCallState();
        AudioEngine.get().syncPullerCallState();
        JSONObject p = new JSONObject();
        try { p.put("callId", callId); p.put("number", number); } catch (Exception ignored) {}
        Net.control("dial", p, (result, error) -> {
            // A reply without a "code" field counts as a failure, because it defaults to -1.
            boolean ok = error == null && result != null
                    && result.optInt("code", -1) == 0;
            // If the store does not accept this acknowledgement for this callId, the reply is
            // dropped without touching audio or UI.
            if (!CallSessionStore.acknowledgeDial(callId, ok)) {
                return;
            }
            CallSessionStore.Snapshot state = CallSessionStore.snapshot();
            // Audio is stopped after a failure only if the store still shows no call, since a sync
            // may already have reported one.
            if (!ok && !state.isInCall()) {
                AudioEngine.get().stopCallAudio();
            }
            AudioEngine.get().syncPullerCallState();
            if (!ok) Net.requestSync();
            runOnUiThread(() -> {
                if (!canRender()) return;
                renderCallState();
                // The snapshot is read again here because it can change before this block runs.
                if (!ok && !CallSessionStore.snapshot().isInCall()) {
                    String message = failureMessage(result, error, "下发失败");
                    setHint("拨号失败: " + message);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void doHangup() {
        // The id comes from the store, not from currentCallId, which is only as fresh as the last
        // render.
        String callId = CallSessionStore.snapshot().callId;
        if (!CallSessionStore.requestHangup(callId)) return;
        // Local audio stops right away, without waiting for the server to confirm.
        AudioEngine.get().stopCallAudio();
        AudioEngine.get().syncPullerCallState();
        renderCallState();

        JSONObject p = new JSONObject();
        try { p.put("callId", callId); } catch (Exception ignored) {}
        Net.control("hangup", p, (result, error) -> {
            // A sync is requested whether or not the hangup succeeded.
            Net.requestSync();
            boolean ok = error == null && result != null
                    && result.optInt("code", -1) == 0;
            runOnUiThread(() -> {
                if (!canRender()) return;
                // The warning is shown only while the store still holds this call, meaning the
                // hangup is still unconfirmed.
                if (!ok && callId.equals(CallSessionStore.snapshot().callId)) {
                    Toast.makeText(this, "挂断尚未确认，请保持联网或再次点击挂断",
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private static String failureMessage(JSONObject result, String error, String fallback) {
        // A non-blank error wins. Otherwise the server's "msg" is used, and the fallback covers a
        // null result or a missing msg.
        if (error != null && !error.trim().isEmpty()) return error;
        return result == null ? fallback : result.optString("msg", fallback);
    }

    private void sendSms() {
        String number = etPhone.getText().toString().trim();
        if (number.isEmpty()) { Toast.makeText(this, "请输入号码", Toast.LENGTH_SHORT).show(); return; }
        String content = getSharedPreferences("ydcall", MODE_PRIVATE).getString("smsContent", "");
        if (content.trim().isEmpty()) { Toast.makeText(this, "请先编辑短信内容", Toast.LENGTH_SHORT).show(); return; }
        JSONObject p = new JSONObject();
        try { p.put("number", number); p.put("content", content); } catch (Exception ignored) {}
        Net.control("sms", p, (result, error) -> runOnUiThread(() -> {
            if (error == null && result != null && result.optInt("code", -1) == 0) {
                setHint("短信已下发到插卡端");
            } else setHint("短信下发失败: " + failureMessage(result, error, "网络请求失败"));
        }));
    }

    private long simOfflineAt = 0, voiceOfflineAt = 0;
    private boolean simForcedOffline = false, voiceForcedOffline = false;

    private void onServerMessage(JSONObject m) {
        String type = m.optString("type");
        if ("audio".equals(type)) return;
        if ("device_offline".equals(type)) {
            String role = m.optString("role");
            // Server time is used so the comparison with the server-supplied loginAt is on one
            // clock.
            long t = App.serverNow();
            if ("sim".equals(role)) {
                simForcedOffline = true; simOfflineAt = t;
                runOnUiThread(() -> {
                    if (!canRender()) return;
                    tvCardClient.setText("离线"); tvCardClient.setTextColor(0xffff0000);
                });
            } else if ("voice".equals(role)) {
                voiceForcedOffline = true; voiceOfflineAt = t;
                runOnUiThread(() -> {
                    if (!canRender()) return;
                    tvVoiceClient.setText("离线"); tvVoiceClient.setTextColor(0xffff0000);
                });
            }
            return;
        }
        if ("device_online".equals(type)) {
            String role = m.optString("role");
            // This only clears the forced-offline flag. The labels change on the next "devices"
            // message.
            long loginAt = m.optLong("loginAt", 0);
            if ("sim".equals(role) && loginAt > simOfflineAt) simForcedOffline = false;
            if ("voice".equals(role) && loginAt > voiceOfflineAt) voiceForcedOffline = false;
            return;
        }
        if ("devices".equals(type)) {
            JSONArray arr = m.optJSONArray("data");
            if (arr == null) return;
            boolean sim = false, voice = false, simBound = false, voiceBound = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject d = arr.optJSONObject(i);
                if (d == null) continue;
                boolean wsOnline = d.optBoolean("online");
                // A missing loggedIn field counts as bound.
                boolean bound = d.optBoolean("loggedIn", true);
                long loginAt = d.optLong("loginAt", 0);
                String role = d.optString("role");
                // A device forced offline only counts again once it has logged in after that moment
                if ("sim".equals(role)) {
                    boolean fresh = !simForcedOffline || loginAt > simOfflineAt;
                    // If several sim entries qualify, the last one in the array decides the label.
                    if (fresh && bound) { sim = wsOnline; simBound = true; simForcedOffline = false; }
                } else if ("voice".equals(role)) {
                    boolean fresh = !voiceForcedOffline || loginAt > voiceOfflineAt;
                    if (fresh && bound) { voice = wsOnline; voiceBound = true; voiceForcedOffline = false; }
                }
            }
            // Copies into final locals so the lambda can capture them.
            final boolean fSim = sim, fVoice = voice, fSimBound = simBound, fVoiceBound = voiceBound;
            runOnUiThread(() -> {
                if (!canRender()) return;
                // Online when the socket is up; reconnecting when bound but the socket is down;
                // offline otherwise.
                tvCardClient.setText(fSim ? "在线" : (fSimBound ? "重连中" : "离线"));
                tvCardClient.setTextColor(fSim ? 0xff00aa33 : (fSimBound ? 0xffd98200 : 0xffff0000));
                tvVoiceClient.setText(fVoice ? "在线" : (fVoiceBound ? "重连中" : "离线"));
                tvVoiceClient.setTextColor(fVoice ? 0xff00aa33 : (fVoiceBound ? 0xffd98200 : 0xffff0000));
            });
            return;
        }
        if ("status".equals(type) || "call_snapshot".equals(type)) {
            runOnUiThread(() -> {
                if (canRender()) renderCallState();
            });
        }
    }

    private boolean canRender() {
        return !destroyed && !isFinishing() && !isDestroyed()
                && tvLastEvent != null;
    }

    private void renderCallState() {
        if (!canRender()) return;
        CallSessionStore.Snapshot s = CallSessionStore.snapshot();
        // These fields mirror the store on every render, which overwrites any local toggle state.
        currentCallId = s.callId;
        calling = s.isInCall();
        micMuted = s.micMuted;
        muted = s.playbackMuted;
        iconMute.setAlpha(muted ? 0.5f : 1.0f);
        iconMicMute.setAlpha(micMuted ? 0.5f : 1.0f);
        btnCall.setImageResource(calling ? R.drawable.uncall : R.drawable.call);
        // Cleared before the ticker may restart, so only one ticking loop exists.
        handler.removeCallbacks(callTicker);
        boolean active = s.known && "active".equals(s.state);
        tvCountDown.setVisibility(active ? android.view.View.VISIBLE
                : android.view.View.INVISIBLE);
        if (active && visible) callTicker.run();
        // The hint checks run in priority order: ending, unverified, active, pending dial,
        // ringing, idle.
        if (s.isEnding()) {
            setHint("正在挂断，等待插卡端确认，可再次点击重试");
        } else if (!s.known) {
            setHint("正在核实插卡端通话状态，请保持联网");
        } else if (active) {
            setHint("对方已接通，正在通话");
        } else if (s.pendingDial) {
            setHint("正在下发拨号...");
        } else if (calling) {
            setHint("插卡端正在呼叫 " + s.number + "，等待对方接听");
        } else {
            setHint("待拨号");
        }
        // The dialled number is filled in only when the field is empty, so typed input is kept.
        if (calling && !s.number.isEmpty() && etPhone.getText().toString().isEmpty()) {
            etPhone.setText(s.number);
        }
    }

    private void setHint(String s) {
        if (!canRender()) return;
        tvLastEvent.setVisibility(android.view.View.VISIBLE);
        tvLastEvent.setText(s);
    }

    private final Runnable callTicker = new Runnable() {
        @Override public void run() {
            if (!visible || !canRender()) return;
            CallSessionStore.Snapshot s = CallSessionStore.snapshot();
            if (!"active".equals(s.state) || !s.known) return;
            // Negative differences clamp to 0. For example, 3725 s shows as 01:02:05.
            long sec = Math.max(0, App.serverNow() - s.connectedAt) / 1000;
            tvCountDown.setText(String.format(Locale.ROOT, "%02d:%02d:%02d",
                    sec / 3600, (sec / 60) % 60, sec % 60));
            handler.postDelayed(this, 1000);
        }
    };

    private final LiveKitAudio.StatusListener audioStatusListener =
            this::onAudioStatus;

    private void onAudioStatus(String status) {
        runOnUiThread(() -> {
            // Audio status is ignored when idle or while ending, so it cannot overwrite the hangup
            // hint.
            if (!canRender() || !calling || CallSessionStore.snapshot()
                    .isEnding()) {
                return;
            }
            setHint(status);
        });
    }

    private void logout() {
        Dialogs.confirmLogout(this, () -> {
            // The hangup is sent without waiting for the result, using the callId from the last
            // render.
            if (calling) {
                JSONObject p = new JSONObject();
                try {
                    p.put("callId", currentCallId);
                    p.put("reason", "puller_logout");
                } catch (Exception ignored) {}
                Net.control("hangup", p, null);
                CallSessionStore.requestHangup(currentCallId);
                AudioEngine.get().stopCallAudio();
                renderCallState();
            }
            AudioEngine.get().stopAll();
            Dialogs.finishLogout(this);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaving visible false also keeps micBlinker and callTicker from running.
        if (!App.loggedIn() || tvLastEvent == null) return;
        PermissionSetup.refresh(this);
        visible = true;
        Net.addCommandHandler(commandHandler);
        LiveKitAudio.INSTANCE.addStatusListener(audioStatusListener);
        renderCallState();
        if (hasMicrophonePermission()) AudioEngine.get().syncPullerCallState();
        Net.connectWs();
        Net.requestSync();
        Net.getDevices(null);
        if (App.loggedIn() && hasMicrophonePermission()) {
            LoginActivity.startCallService();
        }
        // Removed first so repeated resumes never stack blink loops.
        micHandler.removeCallbacks(micBlinker);
        micHandler.post(micBlinker);
    }

    private boolean hasMicrophonePermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionSetup handles its own request codes first. Code 102 is the microphone request
        // made in onCreate and doDial.
        if (PermissionSetup.onPermissionsResult(this, requestCode)) {
            renderCallState();
            return;
        }
        if (requestCode == 102 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && App.loggedIn()) {
            LoginActivity.startCallService();
            AudioEngine.get().syncPullerCallState();
            renderCallState();
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        // This also stops callTicker. micBlinker runs on its own handler and is removed
        // separately.
        handler.removeCallbacksAndMessages(null);
        micHandler.removeCallbacks(micBlinker);
        if (iconMicMute != null) {
            // Restores the resting alpha so the icon is not left dimmed in the middle of a blink.
            iconMicMute.setAlpha(micMuted ? 0.5f : 1.0f);
        }
        LiveKitAudio.INSTANCE.removeStatusListener(audioStatusListener);
        Net.removeCommandHandler(commandHandler);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so pending runOnUiThread blocks and runnables see canRender() as false.
        destroyed = true;
        visible = false;
        handler.removeCallbacksAndMessages(null);
        Net.removeCommandHandler(commandHandler);
        LiveKitAudio.INSTANCE.removeStatusListener(audioStatusListener);
        micHandler.removeCallbacks(micBlinker);
        if (toneGenerator != null) {
            try { toneGenerator.release(); } catch (Exception ignored) {}
            toneGenerator = null;
        }
        super.onDestroy();
    }
}
