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
    public static final int defaultValue = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Calling super first keeps AppWidgetProvider dispatching update and delete broadcasts to
        // onUpdate and its other callbacks.
        super.onReceive(context, intent);
        if (Intrinsics.areEqual(intent.getAction(), "com.lannovik.app.WIDGET_TOGGLE")) {
            // A tap toggles: a running session is stopped, otherwise a start is attempted.
            if (LannoVikService.sessionActive) {
                Intent intent2 = new Intent(context, LannoVikService.class);
                intent2.setAction("com.lannovik.app.VPN_STOP");
                context.startService(intent2);
                return;
            }
            // A non-null intent means VPN consent is still needed, which a widget cannot request,
            // so the app is opened instead. FLAG_ACTIVITY_NEW_TASK is required to start an activity
            // from a non-activity context.
            Intent prepare = VpnService.prepare(context);
            Intent intent3 = null;
            if (prepare != null) {
                intent3 = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent3 != null) {
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (intent3 != null) {
                    context.startActivity(intent3);
                    return;
                }
                return;
            }
            // Reads the widget's own preferences file, not the Flutter file used at boot.
            SharedPreferences sharedPreferences = context.getSharedPreferences("lannovik_widget", Context.MODE_PRIVATE);
            String string = sharedPreferences.getString("server_name", "Snow Service");
            if (string == null) {
                string = "Snow Service";
            }
            String string2 = sharedPreferences.getString("last_config", (String) null);
            // Without a saved config there is nothing to start, so the app is opened.
            if (string2 == null || StringsKt.isBlank(string2)) {
                intent3 = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent3 != null) {
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (intent3 != null) {
                    context.startActivity(intent3);
                    return;
                }
                return;
            }
            Intent intent4 = new Intent(context, LannoVikService.class);
            intent4.setAction("com.lannovik.app.VPN_START");
            intent4.putExtra("extra_config", string2);
            intent4.putExtra("extra_server_name", string);
            VersionCompat.startService(context, intent4);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] iArr) {
        Context context2 = context;
        Intrinsics.checkNotNullParameter(context2, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(iArr, "appWidgetIds");
        AppWidgetManager appWidgetManager2 = appWidgetManager;
        int length = iArr.length;
        int i = 0;
        while (i < length) {
            int i2 = iArr[i];
            // "vpn_running" drives the on/off look; a missing or blank server name shows a dash.
            SharedPreferences sharedPreferences = context2.getSharedPreferences("lannovik_widget", Context.MODE_PRIVATE);
            boolean z = sharedPreferences.getBoolean("vpn_running", false);
            String string = sharedPreferences.getString("server_name", (String) null);
            RemoteViews remoteViews = new RemoteViews(context2.getPackageName(), R.layout.lannovik_widget);
            remoteViews.setInt(R.id.widget_root, "setBackgroundResource", z ? R.drawable.widget_bg_on : R.drawable.widget_bg_off);
            remoteViews.setImageViewResource(R.id.widget_icon, z ? R.drawable.ic_widget_on : R.drawable.ic_widget_off);
            remoteViews.setTextViewText(R.id.widget_status, z ? "Вкл" : "Выкл");
            if (string == null || StringsKt.isBlank(string)) {
                string = "—";
            }
            remoteViews.setTextViewText(R.id.widget_server, string);
            Intent intent = new Intent(context2, LannoVikWidget.class);
            intent.setAction("com.lannovik.app.WIDGET_TOGGLE");
            // Using the widget id as request code keeps one PendingIntent per widget.
            remoteViews.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context2, i2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            appWidgetManager2.updateAppWidget(i2, remoteViews);
            i++;
        }
    }
}
