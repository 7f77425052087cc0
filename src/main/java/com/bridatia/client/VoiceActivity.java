package com.bridatia.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** 语音端：把通话声音带进账号的音频房间。 */
public class VoiceActivity extends Activity {
    private TextView tvStatus, tvAudio;
    private final LiveKitAudio.StatusListener audioStatusListener = this::onAudioStatus;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A logged-out user is sent to the login page and no layout is set.
        if (!App.loggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_voice);
        tvStatus = findViewById(R.id.tvStatus);
        tvAudio = findViewById(R.id.tvAudio);
        LoginActivity.startCallService();
        findViewById(R.id.btnStart).setOnClickListener(v -> {
            AudioEngine.get().startVoiceMonitor();
            updateStatus();
        });
        findViewById(R.id.btnStop).setOnClickListener(v -> {
            AudioEngine.get().stopVoiceMonitor();
            updateStatus();
        });
        findViewById(R.id.btnLogout).setOnClickListener(v -> Dialogs.confirmLogout(this, () -> {
            AudioEngine.get().stopAll();
            Dialogs.finishLogout(this);
        }));
        updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tvStatus == null) return;
        PermissionSetup.refresh(this);
        LiveKitAudio.INSTANCE.addStatusListener(audioStatusListener);
        updateStatus();
    }

    @Override
    protected void onPause() {
        LiveKitAudio.INSTANCE.removeStatusListener(audioStatusListener);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionSetup.onPermissionsResult(this, requestCode);
    }

    // Listeners run on the main thread.
    private void onAudioStatus(String status) {
        if (isFinishing() || isDestroyed()) return;
        tvAudio.setText(status);
        updateStatus();
    }

    private void updateStatus() {
        tvStatus.setText("账号: " + App.account() + "\n"
                + "角色: " + App.role() + "\n"
                + "连接: " + (Net.isConnected() ? "在线" : "离线") + "\n"
                + "语音监听: " + (AudioEngine.get().voiceMonitoring() ? "运行中" : "已停止") + "\n"
                + "音频房间: " + (AudioEngine.get().connected() ? "已连接" : "未连接"));
    }
}
