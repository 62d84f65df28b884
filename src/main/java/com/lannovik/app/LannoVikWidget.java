/*
 * Home-screen widget that shows whether the VPN is on and toggles it when tapped. onUpdate draws
 * each widget from the "lannovik_widget" preferences and sets a tap to broadcast WIDGET_TOGGLE
 * back to this provider. onReceive then stops the service if LannoVikService.sessionActive is set,
 * or starts it with the saved config and server name. It opens the app instead when VPN consent or
 * a config is missing. The display follows the "vpn_running" preference while the toggle checks
 * sessionActive, so the two can disagree until that preference changes.
 */
package com.lannovik.app;

import kotlin.jvm.internal.Intrinsics;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.widget.RemoteViews;

import kotlin.text.StringsKt;

import io.flutter.plugin.localization.VersionCompat;

public final class LannoVikWidget extends AppWidgetProvider {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // super runs first so the base provider still routes the standard widget broadcasts, such
        // as update requests, to onUpdate.
        super.onReceive(context, intent);
        if (Intrinsics.areEqual(intent.getAction(), "com.lannovik.app.WIDGET_TOGGLE")) {
            // A live session makes the tap a stop request, and no consent or config check is
            // needed for that.
            if (LannoVikService.sessionActive) {
                Intent stopIntent = new Intent(context, LannoVikService.class);
                stopIntent.setAction("com.lannovik.app.VPN_STOP");
                context.startService(stopIntent);
                return;
            }
            // A non-null intent means VPN consent is still needed, which a widget cannot request,
            // so the app is opened instead. FLAG_ACTIVITY_NEW_TASK is required to start an activity
            // from a non-activity context.
            Intent prepare = VpnService.prepare(context);
            Intent launchIntent = null;
            if (prepare != null) {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                    return;
                }
                // If the package has no launch intent, the tap is dropped without any feedback.
                return;
            }
            // This store is separate from the Flutter preferences that BootReceiver reads, and its
            // keys have no prefix.
            SharedPreferences sharedPreferences = context.getSharedPreferences("lannovik_widget", Context.MODE_PRIVATE);
            String serverName = sharedPreferences.getString("server_name", "Snow Service");
            if (serverName == null) {
                serverName = "Snow Service";
            }
            String config = sharedPreferences.getString("last_config", null);
            // A null or whitespace-only config cannot start a tunnel, so the app is opened just as
            // in the consent case.
            if (config == null || StringsKt.isBlank(config)) {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                    return;
                }
                return;
            }
            Intent startIntent = new Intent(context, LannoVikService.class);
            startIntent.setAction("com.lannovik.app.VPN_START");
            startIntent.putExtra("extra_config", config);
            startIntent.putExtra("extra_server_name", serverName);
            VersionCompat.startService(context, startIntent);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        for (int appWidgetId : appWidgetIds) {
            // The preferences are read again for each id, but every widget draws from the same
            // values, so all instances show the same state.
            SharedPreferences sharedPreferences = context.getSharedPreferences("lannovik_widget", Context.MODE_PRIVATE);
            boolean running = sharedPreferences.getBoolean("vpn_running", false);
            String serverName = sharedPreferences.getString("server_name", null);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lannovik_widget);
            // The background, icon and status label all switch together on the single vpn_running
            // flag, which counts as off when it is unset.
            remoteViews.setInt(R.id.widget_root, "setBackgroundResource", running ? R.drawable.widget_bg_on : R.drawable.widget_bg_off);
            remoteViews.setImageViewResource(R.id.widget_icon, running ? R.drawable.ic_widget_on : R.drawable.ic_widget_off);
            remoteViews.setTextViewText(R.id.widget_status, running ? "Вкл" : "Выкл");
            // A missing or blank server name shows a dash instead of an empty line.
            if (serverName == null || StringsKt.isBlank(serverName)) {
                serverName = "—";
            }
            remoteViews.setTextViewText(R.id.widget_server, serverName);
            // The explicit component means the tap broadcast reaches only this provider, where
            // onReceive handles the toggle.
            Intent intent = new Intent(context, LannoVikWidget.class);
            intent.setAction("com.lannovik.app.WIDGET_TOGGLE");
            // Using the widget id as request code keeps one PendingIntent per widget.
            remoteViews.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
