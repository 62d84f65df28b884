package io.flutter.plugin.localization;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Version-dependent calls of the app: starting the tunnel service, registering receivers on API
 * 33+, and the quiet ongoing-service notification channel.
 */
public final class a_2 {
    private a_2() {}

    // Starts the service in the foreground on O+, plainly before.
    public static void k(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            p(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void p(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // API 33+: the receiver hears this app's and the system's broadcasts only.
    public static void n(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void o(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        n(context, receiver, filter);
    }

    // The channel's user-visible name.
    public static String r() {
        return "Snow Service VPN";
    }

    public static NotificationChannel b() {
        return new NotificationChannel("lannovik_vpn_tunnel", r(), NotificationManager.IMPORTANCE_LOW);
    }

    public static void h(NotificationChannel channel) {
        channel.setDescription("Состояние VPN-подключения");
    }

    public static void s(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void t(NotificationChannel channel) {
        channel.enableVibration(false);
        channel.setSound(null, null);
    }

    public static void u(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
