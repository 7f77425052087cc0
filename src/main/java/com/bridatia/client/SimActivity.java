package com.bridatia.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SimActivity extends Activity {
    private TextView tvStatus;
    private EditText etNumber, etCallId;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A logged-out user is sent to the login page and no layout is set.
        if (!App.loggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_main);
        tvStatus = findViewById(R.id.tvStatus);
        etNumber = findViewById(R.id.etNumber);
        etCallId = findViewById(R.id.etCallId);
        updateStatus();
        LoginActivity.startCallService();

        findViewById(R.id.btnSettings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        // 手动发送一次检测事件。
        findViewById(R.id.btnCheck).setOnClickListener(v -> {
            org.json.JSONObject d = new org.json.JSONObject();
            // If put fails, the event is sent without the manual flag.
            try { d.put("manual", true); } catch (Exception ignored) {}
            Net.event("check", d);
            Toast.makeText(this, "已发送检测", Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.btnLogout).setOnClickListener(v -> Dialogs.confirmLogout(this, () -> Dialogs.finishLogout(this)));

        // 手动构造 dial 指令并发送
        findViewById(R.id.btnDial).setOnClickListener(v -> {
            String number = etNumber.getText().toString().trim();
            if (number.isEmpty()) { Toast.makeText(this, "请输入号码", Toast.LENGTH_SHORT).show(); return; }
            String callId = etCallId.getText().toString().trim();
            // An empty callId becomes "local-<ms>". The command id is taken from a separate clock
            // read, so the two values can differ.
            if (callId.isEmpty()) callId = "local-" + System.currentTimeMillis();
            org.json.JSONObject cmd = new org.json.JSONObject();
            try {
                cmd.put("type", "command");
                cmd.put("id", "local-" + System.currentTimeMillis());
                cmd.put("action", "dial");
                org.json.JSONObject p = new org.json.JSONObject();
                p.put("callId", callId);
                p.put("number", number);
                cmd.put("params", p);
            } catch (Exception ignored) {}
            Net.send(cmd);
            Toast.makeText(this, "已下发拨号", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The status text is a snapshot, so it is rebuilt on each resume to pick up login or
     * connection changes.
     */
    @Override protected void onResume() { super.onResume(); updateStatus(); }

    private void updateStatus() {
        String s = "账号: " + App.account() + "\n"
                + "角色: " + App.role() + "\n"
                + "设备ID: " + App.deviceId() + "\n"
                + "服务器: " + App.baseUrl() + "\n"
                + "连接: " + (Net.isConnected() ? "在线" : "离线");
        tvStatus.setText(s);
    }
}
