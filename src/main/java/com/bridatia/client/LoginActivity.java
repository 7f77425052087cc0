package com.bridatia.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 登录页：选择角色并登录，成功后进入对应角色的页面。
 */
public class LoginActivity extends Activity {
    private boolean showLogoutNotice;
    private final Handler logoutHintHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs every second while resumed. A session failure message takes priority, then the
     * pending-logout notice. The green confirmation shows once, when pending logouts drain after
     * the notice was shown.
     */
    private final Runnable logoutHintUpdater = new Runnable() {
        @Override public void run() {
            if (tvHint == null || isFinishing()) return;
            String sessionFailure = Net.sessionFailureMessage();
            if (!TextUtils.isEmpty(sessionFailure)) {
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText(sessionFailure);
                tvHint.setTextColor(0xffd98200);
            } else if (App.hasPendingLogouts()) {
                showLogoutNotice = true;
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText("本机已退出，服务器设备绑定等待联网同步；确认释放后新设备即可登录");
                tvHint.setTextColor(0xffd98200);
            } else if (showLogoutNotice) {
                showLogoutNotice = false;
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText("退出已确认，设备绑定已释放，可以在新设备登录");
                tvHint.setTextColor(0xff16803a);
            }
            logoutHintHandler.postDelayed(this, 1000);
        }
    };

    private EditText etAccount;
    private EditText etPassword;
    private TextView btnLogin, tvHint, btnSetDefault, btnSetDefaultSystem;
    private RadioGroup rgroup;
    private RadioButton rbPuller, rbSim, rbVoice;
    private View layoutDefault;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // 无论入口如何，过期或无可读会话绝不能停留在原地。
        if (Net.expireSessionIfNeeded()) { finish(); return; }
        if (App.loggedIn() && !TextUtils.isEmpty(App.account())) {
            enterMain();
            return;
        }
        setContentView(R.layout.activity_login);
        etAccount = findViewById(R.id.etAccount);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvHint = findViewById(R.id.tvHint);
        rgroup = findViewById(R.id.rgroup);
        rbPuller = findViewById(R.id.rbPuller);
        rbSim = findViewById(R.id.rbSim);
        rbVoice = findViewById(R.id.rbVoice);
        layoutDefault = findViewById(R.id.layoutDefault);
        btnSetDefault = findViewById(R.id.btnSetDefault);
        btnSetDefaultSystem = findViewById(R.id.btnSetDefaultSystem);

        // The notice flag is set from the intent or from pending logouts, so the poller can show
        // the confirmation once they are synced.
        showLogoutNotice = getIntent().getBooleanExtra("logout_notice", false)
                || App.hasPendingLogouts();
        String sessionMessage = getIntent().getStringExtra("session_message");
        if (!TextUtils.isEmpty(sessionMessage)) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText(sessionMessage);
        }
        // 补发尚未同步到服务器的退出请求。
        Net.flushPendingLogouts();

        String saved = App.account();
        // A saved account of "0001" is not prefilled; the field starts empty.
        etAccount.setText("0001".equals(saved) ? "" : saved);
        etPassword.setText("");
        updateRoleByAccount();
        updatePasswordVisibility();

        // Saves the selected role right away, even before login, and resyncs audio and permissions
        // for it.
        rgroup.setOnCheckedChangeListener((g, id) -> {
            String role = selectedRole();
            App.setRole(role);
            AudioEngine.get().syncRole();
            tvHint.setVisibility(View.GONE);
            updatePasswordVisibility();
            updateDefaultDialerHint();
            PermissionSetup.refresh(LoginActivity.this);
        });

        btnLogin.setOnClickListener(v -> doLogin());
        tvHint.setOnClickListener(v -> {
            if ("sim".equals(selectedRole())) requestDefaultDialer();
        });
        btnSetDefault.setOnClickListener(v -> requestDefaultDialer());
        btnSetDefaultSystem.setOnClickListener(v -> openDefaultDialerSettings());
        updateDefaultDialerHint();
        PermissionSetup.install(this);
    }

    /**
     * With no button or any other button checked, the role is "puller".
     */
    private String selectedRole() {
        int id = rgroup.getCheckedRadioButtonId();
        if (id == R.id.rbVoice) return "voice";
        if (id == R.id.rbSim) return "sim";
        return "puller";
    }

    /** 仅 puller 角色需要密码；其他角色隐藏密码框并清空 EditText */
    private void updatePasswordVisibility() {
        boolean need = "puller".equals(selectedRole());
        etPassword.setVisibility(need ? View.VISIBLE : View.GONE);
        if (!need) etPassword.setText("");
    }

    /** 进入页时按已保存角色预选 */
    private void updateRoleByAccount() {
        String r = App.role();
        if ("sim".equals(r)) rgroup.check(R.id.rbSim);
        else if ("voice".equals(r)) rgroup.check(R.id.rbVoice);
        else rgroup.check(R.id.rbPuller);
    }

    private void doLogin() {
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        String role = selectedRole();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("puller".equals(role) && TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // sim（通话端）必须是系统默认拨号器才能绑定 InCallService 接管真实来电
        if ("sim".equals(role) && !isDefaultDialer(this)) {
            layoutDefault.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText("请先把通讯端设为默认拨号应用");
            return;
        }
        // Stays disabled until the callback runs, and is re-enabled only if the page is still
        // alive.
        btnLogin.setEnabled(false);
        tvHint.setTextColor(0xffcc2222);
        // Only the puller role sends a password; other roles send "".
        Net.login(account, "puller".equals(role) ? password : "", role, (result, err) -> runOnUiThread(() -> {
            // 页面已关闭时，晚到的登录结果若未被保存则释放其会话。
            if (isFinishing() || isDestroyed()) {
                JSONObject stale = result == null ? null : result.optJSONObject("data");
                if (stale != null && !stale.optString("token").isEmpty()
                        && !stale.optString("token").equals(App.token())) {
                    Net.abandonUnstoredLogin(stale.optString("token"));
                }
                return;
            }
            btnLogin.setEnabled(true);
            if (err != null) {
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText("网络错误: " + err);
                return;
            }
            if (result == null || result.optInt("code", -1) != 0) {
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText(result != null ? result.optString("msg", "登录失败") : "登录失败");
                return;
            }
            JSONObject d = result.optJSONObject("data");
            if (d == null || TextUtils.isEmpty(d.optString("token"))) {
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText("登录失败：未返回 token");
                return;
            }
            // 账号、角色或令牌变化时停止音频链路，避免 token 已替换但声音继续走旧身份。
            String finalRole = normRole(d.optString("role", "sim"));
            // A change in token, account or role stops all audio first, so audio never continues
            // under the old identity.
            if (!d.optString("token").equals(App.token())
                    || !account.equals(App.account()) || !finalRole.equals(App.role())) {
                AudioEngine.get().stopAll();
            }
            // 保存完整会话；保存失败时释放未保存的令牌，本页不跳转。
            if (!App.saveSession(d.optString("token"), account, finalRole,
                    d.optLong("accountExpiresAt", d.optLong("expireAt", 0)),
                    d.optLong("serverTime", 0))) {
                Net.abandonUnstoredLogin(d.optString("token"));
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText("无法保存登录状态，请检查设备存储空间后重试");
                return;
            }
            AudioEngine.get().syncRole();
            enterMain();
        }));
    }

    /**
     * Reads the role from App after the session is saved. Any role other than puller or voice
     * opens SimActivity.
     */
    private void enterMain() {
        AudioEngine.get().syncRole();
        startCallService();
        String finalRole = App.role();
        Class<?> target;
        if ("puller".equals(finalRole)) target = PullerActivity.class;
        else if ("voice".equals(finalRole)) target = VoiceActivity.class;
        else target = SimActivity.class;
        startActivity(new Intent(this, target));
        finish();
    }

    private static String normRole(String r) {
        if ("puller".equals(r)) return "puller";
        if ("voice".equals(r)) return "voice";
        return "sim";
    }

    /** 已登录且会话未过期时启动 CallService */
    public static void startCallService() {
        // Does nothing when logged out or when the session has just expired. API 26 and later
        // require startForegroundService. Launch failures are ignored.
        if (!App.loggedIn() || Net.expireSessionIfNeeded()) return;
        Intent i = new Intent(App.ctx(), CallService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) App.ctx().startForegroundService(i);
            else App.ctx().startService(i);
        } catch (Exception ignored) {}
    }

    public static boolean isDefaultDialer(Context c) {
        try {
            android.telecom.TelecomManager tm = (android.telecom.TelecomManager)
                    c.getSystemService(Context.TELECOM_SERVICE);
            // True only when the system default dialer package is this app. Any exception counts
            // as false.
            return tm != null && c.getPackageName().equals(tm.getDefaultDialerPackage());
        } catch (Exception ignored) { return false; }
    }

    private void updateDefaultDialerHint() {
        // The views are null when onCreate returned before setContentView.
        if (rgroup == null || layoutDefault == null) return;
        boolean show = "sim".equals(selectedRole()) && !isDefaultDialer(this);
        layoutDefault.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** 唤起系统「设为默认拨号应用」对话框 */
    private void requestDefaultDialer() { PermissionSetup.requestDefaultDialer(this); }

    /**
     * Tries the system change-default-dialer dialog first. If TelecomManager is missing or the
     * launch throws, it falls back to the default-apps settings screen.
     */
    private void openDefaultDialerSettings() {
        try {
            android.telecom.TelecomManager tm = (android.telecom.TelecomManager)
                    getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                Intent i = new Intent(android.telecom.TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                i.putExtra(android.telecom.TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return;
            }
        } catch (Exception ignored) {}
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDefaultDialerHint();
        PermissionSetup.refresh(this);
        Net.flushPendingLogouts();
        // Removes any queued run before posting, so only one polling chain is ever active.
        logoutHintHandler.removeCallbacks(logoutHintUpdater);
        logoutHintHandler.post(logoutHintUpdater);
    }

    @Override
    protected void onPause() {
        logoutHintHandler.removeCallbacks(logoutHintUpdater);
        super.onPause();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cancelled flag is cleared only when the app actually became the default dialer.
        if (requestCode == PermissionSetup.DIALER_REQUEST_CODE) {
            if (isDefaultDialer(this)) App.setDialerAuthCancelled(false);
            updateDefaultDialerHint();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionSetup.onPermissionsResult(this, requestCode);
    }
}
