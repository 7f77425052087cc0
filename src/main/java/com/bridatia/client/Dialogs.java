/*
 * Shared logout steps: confirmLogout shows a confirm dialog and runs the given action only when
 * the user confirms, while finishLogout performs the logout itself.
 */
package com.bridatia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

public final class Dialogs {
    private Dialogs() {}

    public static void confirmLogout(Activity activity, Runnable onConfirm) {
        new AlertDialog.Builder(activity).setTitle("退出账号")
                .setMessage("确定要退出当前账号吗？")
                .setPositiveButton("确认", (dialog, which) -> onConfirm.run())
                .setNegativeButton("取消", null).show();
    }

    public static boolean finishLogout(Activity activity) {
        // If Net.logout returns false, the user stays signed in and nothing is stopped. On success
        // the call service stops and the login screen opens with logout_notice before this
        // activity finishes.
        if (!Net.logout(null)) {
            Toast.makeText(activity,
                    "退出记录无法保存，请检查设备存储空间后重试",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        activity.stopService(new Intent(activity, CallService.class));
        activity.startActivity(new Intent(activity, LoginActivity.class)
                .putExtra("logout_notice", true));
        activity.finish();
        return true;
    }
}
