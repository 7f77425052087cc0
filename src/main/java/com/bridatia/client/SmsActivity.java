package com.bridatia.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/** 编辑拨号端发送的短信内容。 */
public class SmsActivity extends Activity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_sms);
        SharedPreferences sp = getSharedPreferences("ydcall", MODE_PRIVATE);
        EditText etSmsContent = findViewById(R.id.etSmsContent);
        etSmsContent.setText(sp.getString("smsContent", ""));
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            sp.edit().putString("smsContent", etSmsContent.getText().toString()).apply();
            Toast.makeText(this, "短信内容已保存", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
