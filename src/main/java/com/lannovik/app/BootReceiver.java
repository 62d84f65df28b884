/*
 * Restarts the VPN service once the device finishes booting, but only if autostart is on and a
 * last VPN config was saved. It reads the settings from the store that Flutter's
 * shared-preferences plugin writes, which is why every key has the "flutter." prefix.
 */
package com.lannovik.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.flutter.plugin.localization.VersionCompat;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Any other broadcast action does nothing.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            boolean autostart = sharedPreferences.getBoolean("flutter.autostart", false);
            if (autostart) {
                String config = sharedPreferences.getString("flutter.last_vpn_config", null);
                // Without a saved config there is nothing to connect to, so the boot does not
                // start the VPN.
                if (config != null) {
                    String serverName = sharedPreferences.getString("flutter.last_server_name", "Snow Service");
                    Intent startIntent = new Intent(context, LannoVikService.class);
                    startIntent.setAction("com.lannovik.app.VPN_START");
                    startIntent.putExtra("extra_config", config);
                    // Falls back to the same default server name that the read above uses.
                    startIntent.putExtra("extra_server_name", serverName != null ? serverName : "Snow Service");
                    VersionCompat.startService(context, startIntent);
                }
            }
        }
    }
}
