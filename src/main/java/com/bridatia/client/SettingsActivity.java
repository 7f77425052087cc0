package com.bridatia.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/** 服务器地址设置：保存后请求和长连接都改用新地址。 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_settings);
        EditText etServer = findViewById(R.id.etServer);
        etServer.setText(App.baseUrl());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            String url = etServer.getText().toString().trim();
            if (!url.matches("(?i)https?://\\S+")) {
                Toast.makeText(this, "请输入 http:// 开头的服务器地址", Toast.LENGTH_SHORT).show();
                return;
            }
            App.setBaseUrl(url.replaceFirst("/+$", ""));
            // The socket is opened again on the new address.
            Net.disconnectWs();
            Net.connectWs();
            Toast.makeText(this, "服务器地址已保存", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
