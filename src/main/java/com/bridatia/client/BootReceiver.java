/*
 * Restarts the call service after the device finishes booting if a session is still logged in. If
 * the role and OS need a visible start, or the start throws, it posts a tap-to-resume notification
 * instead. onReceive filters the broadcast, checks login and session expiry, and asks
 * PermissionPolicy whether a visible start is required. notifyResume is the shared fallback for
 * both the policy case and a failed start.
 */
package com.bridatia.client;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        // A null intent or any action other than boot completed is ignored.
        if (i == null || !Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) return;
        // Nothing is started or shown when logged out, or when expireSessionIfNeeded returns true.
        if (!App.loggedIn() || Net.expireSessionIfNeeded()) return;
        if (PermissionPolicy.needsVisibleAudioStart(App.role(), Build.VERSION.SDK_INT)) {
            notifyResume(ctx);
            return;
        }
        Intent svc=new Intent(ctx, CallService.class);
        try {
            // From Android O a background start must use startForegroundService; if the system
            // still refuses with a runtime exception, the catch shows the resume notification
            // instead of crashing the receiver.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (RuntimeException e) {
            Log.w("YDCall", "Background service start deferred until app opens", e);
            notifyResume(ctx);
        }
    }

    private void notifyResume(Context c) {
        try {
            NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
            if(nm==null) return;
            String channel="ydcall_recovery";
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) nm.createNotificationChannel(new android.app.NotificationChannel(channel,"恢复语音连接",NotificationManager.IMPORTANCE_DEFAULT));
            Intent open=new Intent(c, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Fixed request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across boots;
            // FLAG_IMMUTABLE is needed on newer Android targets.
            PendingIntent pi=PendingIntent.getActivity(c,2,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            android.app.Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O
                    ? new android.app.Notification.Builder(c,channel)
                    : new android.app.Notification.Builder(c);
            // Fixed id 2 replaces any earlier recovery notice rather than stacking a second one.
            nm.notify(2,b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                    .setContentTitle("点按恢复语音连接").setContentText("登录状态已保留，点击继续连接")
                    .setContentIntent(pi).setAutoCancel(true).build());
        } catch (RuntimeException e) { Log.w("YDCall", "Recovery notification unavailable", e); }
    }
}
