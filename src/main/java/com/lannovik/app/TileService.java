/*
 * Backs a quick settings tile that shows and toggles a VPN session run by LannoVikService.
 * refreshTile draws the tile from the static LannoVikService.sessionActive flag and the server
 * name saved in Flutter's shared preferences. While the tile is listening, a broadcast receiver is
 * registered once, tracked by receiverRegistered, and removed when listening stops. A click sends
 * a start or stop action to the service, sets the tile ahead of the service, then posts two
 * delayed TileUpdateRunnable tasks.
 */
package com.lannovik.app;

import receiver.TileUpdateReceiver;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.util.Log;

import app.http.TileUpdateRunnable;

import kotlin.text.StringsKt;

import compat.Api29Helper;

// ---------------------------------------------------------------------------
// Rules:
//   - sessionActive == true  → STATE_ACTIVE
//   - sessionActive == false → STATE_INACTIVE
//   - STATE_UNAVAILABLE is NEVER used — tile is always fully interactive
//   - Tapping while active  → stop VPN
//   - Tapping while inactive → start VPN using last saved config
//   - Last saved config and server name are read from SharedPreferences
//     keys "flutter.last_vpn_config" and "flutter.last_server_name"
// ---------------------------------------------------------------------------

public final class TileService extends android.service.quicksettings.TileService {
    /**
     * Guards the receiver pairing: a repeated onStartListening does not register it twice, and
     * onStopListening unregisters only when it was registered.
     */
    public boolean receiverRegistered = false;

    /**
     * Bound to the main looper, so the delayed tasks posted from onClick run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---------------------------------------------------------------------------
    // Refresh tile UI from current sessionActive state
    // ---------------------------------------------------------------------------
    public final void refreshTile() {
        Tile tile = getQsTile();
        // With no tile there is nothing to draw, so the refresh is skipped, including the final
        // updateTile.
        if (tile == null) return;
        final boolean active = LannoVikService.sessionActive;

        if (active) {
            SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            String serverName = prefs.getString("flutter.last_server_name", null);
            // A missing, empty or whitespace-only name, such as "   ", falls back to the default
            // text. The label itself never changes, and the name only appears as the subtitle.
            if (serverName == null || StringsKt.isBlank(serverName)) serverName = "Snow Service";

            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("Snow Service");
            // setSubtitle exists only from API 29. Below that, only the state and the label
            // change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.setSubtitle(serverName);
            }
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel("Snow Service");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29Helper.updateForInactive(tile);
            }
        }

        // Without this call, the state, label and subtitle set above are not shown on the tile.
        tile.updateTile();
    }

    // ---------------------------------------------------------------------------
    // Receiver for "com.lannovik.app.TILE_UPDATE" broadcasts
    // ---------------------------------------------------------------------------
    public final TileUpdateReceiver tileUpdateReceiver = new TileUpdateReceiver(2, this);

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    @Override
    public final void onTileAdded() {
        super.onTileAdded();
        // Draws the current session state as soon as the tile is added, before any broadcast
        // arrives.
        refreshTile();
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("com.lannovik.app.TILE_UPDATE");
            // API 33 and up register through the VersionCompat helper. Older versions call
            // registerReceiver directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                io.flutter.plugin.localization.VersionCompat.registerReceiver(this, tileUpdateReceiver, filter);
            } else {
                registerReceiver(tileUpdateReceiver, filter);
            }
            receiverRegistered = true;
        }
        // Runs on every start of listening, whether or not the receiver was just registered.
        refreshTile();
    }

    @Override
    public final void onStopListening() {
        super.onStopListening();
        if (receiverRegistered) {
            // A failed unregister is swallowed, and the flag still resets, so the next
            // onStartListening registers again.
            try {
                unregisterReceiver(tileUpdateReceiver);
            } catch (Exception e) {
            }
            receiverRegistered = false;
        }
    }

    // ---------------------------------------------------------------------------
    // Main click logic
    // ---------------------------------------------------------------------------
    @Override
    public final void onClick() {
        super.onClick();

        // The branch follows LannoVikService.sessionActive, not the tile's current state.
        if (!LannoVikService.sessionActive) {
            // ---- Currently inactive → try to start VPN ----

            // Read last saved config from Flutter's SharedPreferences.
            SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            String lastConfig = prefs.getString("flutter.last_vpn_config", null);
            // The default applies only when the key is absent. A stored empty name stays empty
            // here, unlike the blank check in refreshTile.
            String lastName = prefs.getString("flutter.last_server_name", "Snow Service");

            // An empty string counts the same as no saved config.
            if (lastConfig == null || lastConfig.length() == 0) {
                // No config saved yet — open the app
                Log.w("LannoVikTile", "Tile: no saved config, cannot start VPN");
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // getLaunchIntentForPackage can return null. The click then opens nothing but
                // still returns without starting the service.
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAndCollapse(intent);
                }
                return;
            }

            // Check VPN permission
            Intent vpnIntent = VpnService.prepare(this);
            // VpnService.prepare returns an Intent while user consent is still needed and null
            // once it is granted. Only the null case goes on to start the service.
            if (vpnIntent != null) {
                // Permission not yet granted — open the app
                Log.w("LannoVikTile", "Tile: VPN permission not granted, opening app");
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAndCollapse(intent);
                }
                return;
            }

            // Optimistically show ACTIVE immediately
            Tile tile = getQsTile();
            // The tile shows ACTIVE before the service confirms anything. If the start fails, it
            // stays ACTIVE until refreshTile runs again and reads sessionActive.
            if (tile != null) {
                tile.setState(Tile.STATE_ACTIVE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Api29Helper.updateForStarting(tile);
                }
                tile.updateTile();
            }

            // Start VPN service with saved config
            Intent startIntent = new Intent(this, LannoVikService.class);
            startIntent.setAction("com.lannovik.app.VPN_START");
            startIntent.putExtra("extra_config", lastConfig);
            startIntent.putExtra("extra_server_name", lastName != null ? lastName : "Snow Service");

            // From API 26 the helper's startForegroundService path is used, and the started
            // service must then call startForeground soon or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                io.flutter.plugin.localization.VersionCompat.startForegroundService(this, startIntent);
            } else {
                startService(startIntent);
            }

            Log.i("LannoVikTile", "Tile: starting VPN with server=" + lastName);

        } else {
            // ---- Currently active → stop VPN ----

            Tile tile = getQsTile();
            if (tile != null) {
                tile.setState(Tile.STATE_INACTIVE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Api29Helper.updateForStopping(tile);
                }
                tile.updateTile();
            }

            Intent stopIntent = new Intent(this, LannoVikService.class);
            stopIntent.setAction("com.lannovik.app.VPN_STOP");
            // The stop request uses plain startService with the stop action on every API level,
            // even where the start path uses startForegroundService.
            startService(stopIntent);

            Log.i("LannoVikTile", "Tile: stopping VPN");
        }

        // Delayed follow-ups at 500 ms and 1500 ms
        mainHandler.postDelayed(new TileUpdateRunnable(this, 0), 500L);
        mainHandler.postDelayed(new TileUpdateRunnable(this, 1), 1500L);
    }
}
