package com.bridatia.client;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Asks for the runtime permissions and the default-dialer role that the current role needs. */
public final class PermissionSetup {
    static final int REQUEST_CODE = 101;
    static final int DIALER_REQUEST_CODE = 200;
    // Permissions already asked for in this process; refresh does not ask for them again.
    private static final Set<String> asked = new HashSet<>();

    private PermissionSetup() {}

    public static void install(Activity activity) { ask(activity, true); }

    public static void refresh(Activity activity) { ask(activity, false); }

    private static synchronized void ask(Activity activity, boolean again) {
        String role = App.role();
        boolean sim = "sim".equals(role) || "caller".equals(role);
        List<String> wanted = new ArrayList<>();
        if (sim) {
            wanted.add(Manifest.permission.CALL_PHONE);
            wanted.add(Manifest.permission.READ_PHONE_STATE);
            wanted.add(Manifest.permission.SEND_SMS);
        } else {
            wanted.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        List<String> missing = new ArrayList<>();
        for (String p : wanted) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
                    && (again || !asked.contains(p))) missing.add(p);
        }
        if (!missing.isEmpty()) {
            asked.addAll(missing);
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
        if (sim && !App.dialerAuthCancelled() && !LoginActivity.isDefaultDialer(activity)) {
            requestDefaultDialer(activity);
        }
    }

    /**
     * Until LoginActivity sees that the app became the default dialer, the request counts as
     * cancelled, so it is not asked for again by itself.
     */
    public static void requestDefaultDialer(Activity activity) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roles = activity.getSystemService(RoleManager.class);
                if (roles == null) return;
                intent = roles.createRequestRoleIntent(RoleManager.ROLE_DIALER);
            } else {
                intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                                activity.getPackageName());
            }
            App.setDialerAuthCancelled(true);
            activity.startActivityForResult(intent, DIALER_REQUEST_CODE);
        } catch (Exception ignored) {}
    }

    /** True only for this class's own request; the call service then starts when logged in. */
    public static boolean onPermissionsResult(Activity activity, int requestCode) {
        if (requestCode != REQUEST_CODE) return false;
        if (App.loggedIn()) LoginActivity.startCallService();
        return true;
    }
}
