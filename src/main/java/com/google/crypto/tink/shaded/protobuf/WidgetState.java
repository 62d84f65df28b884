/*
 * Saves the tunnel state and server name in private preferences, then redraws every placed
 * instance of the home-screen widget with them.
 */
package com.google.crypto.tink.shaded.protobuf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.lannovik.app.LannoVikWidget;

/**
 * Stores the tunnel state for the home-screen widget and redraws every widget.
 */
public final class WidgetState {
    private WidgetState() {}

    public static void update(Context context, boolean running, String serverName) {
        // apply updates the in-memory preferences at once and writes to disk later, so the redraw
        // below already reads the new values.
        context.getSharedPreferences("lannovik_widget", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("vpn_running", running)
                .putString("server_name", serverName)
                .apply();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, LannoVikWidget.class));
        // onUpdate is called directly with all widget ids, so the redraw runs synchronously on the
        // caller's thread.
        new LannoVikWidget().onUpdate(context, manager, ids);
    }
}
