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
public final class VersionCompat {
    private VersionCompat() {}

    // Starts the service in the foreground on O+, plainly before.
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // API 33+: the receiver hears this app's and the system's broadcasts only.
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    // "Snow Service VPN" is the channel's user-visible name.
    public static NotificationChannel newTunnelChannel() {
        return new NotificationChannel("lannovik_vpn_tunnel", "Snow Service VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static void describe(NotificationChannel channel) {
        channel.setDescription("Состояние VPN-подключения");
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void silence(NotificationChannel channel) {
        channel.enableVibration(false);
        channel.setSound(null, null);
    }

    public static void showOnLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
