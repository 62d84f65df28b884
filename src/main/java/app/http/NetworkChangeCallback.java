/*
 * Listens for default network changes and forwards each one to libbox through the listener, using
 * the service's notify helpers. It also restarts the VPN when the physical transport switches
 * between Wi-Fi and cellular. onAvailable records the transport in the service's lastTransport
 * field and reads lastRestartMs to keep restarts at least 15 seconds apart. The restart itself is
 * posted to the main looper two seconds later, using the last saved config.
 */
package app.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lannovik.app.LannoVikService;

import libbox.InterfaceUpdateListener;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final InterfaceUpdateListener listener;
    public final LannoVikService service;

    public NetworkChangeCallback(LannoVikService lannoVikService, ConnectivityManager connectivityManager, InterfaceUpdateListener interfaceUpdateListener) {
        this.service = lannoVikService;
        this.connectivityManager = connectivityManager;
        this.listener = interfaceUpdateListener;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        int transportForNetwork;
        Intrinsics.checkNotNullParameter(network, "network");
        ConnectivityManager connectivityManager = this.connectivityManager;
        LannoVikService lannoVikService = this.service;
        // The listener is notified first, so the interface update happens even when the restart
        // logic below returns early or throws.
        LannoVikService.notifyDefault(connectivityManager, network, this.listener);
        try {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // Networks with unknown capabilities or a VPN transport are ignored, so only the
            // underlying physical network drives restarts.
            if (networkCapabilities == null || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                transportForNetwork = NetworkCapabilities.TRANSPORT_WIFI;
            } else if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return;
            } else {
                transportForNetwork = NetworkCapabilities.TRANSPORT_CELLULAR;
            }
            int previousTransport = lannoVikService.lastTransport;
            lannoVikService.lastTransport = transportForNetwork;
            // No restart happens on the first transport seen (-1 means none is recorded yet), on a
            // repeat of the same transport, or when no session is active; the new transport is
            // still stored. Example: Wi-Fi then cellular with a session active goes on to the
            // cooldown check, while Wi-Fi then Wi-Fi returns here.
            if (previousTransport == -1 || previousTransport == transportForNetwork || !LannoVikService.sessionActive) {
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // lastRestartMs holds the time of the last scheduled restart; a switch within 15000 ms
            // of it, e.g. 12 s later, is skipped.
            if (elapsedRealtime - lannoVikService.lastRestartMs < 15000) {
                Log.i("LannoVikService", "Network switch: cooldown active, skipping restart (" + previousTransport + " → " + transportForNetwork + ")");
                return;
            }
            // The time is stamped before the config check, so a switch with no saved config still
            // starts a new cooldown window.
            lannoVikService.lastRestartMs = elapsedRealtime;
            Log.i("LannoVikService", "Network switch: " + previousTransport + " → " + transportForNetwork + ", scheduling VPN restart");
            SharedPreferences sharedPreferences = lannoVikService.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String configJson = sharedPreferences.getString("flutter.last_vpn_config", null);
            // Without a saved config there is nothing to restart with, so the switch only updates
            // the stored transport and cooldown time.
            if (configJson == null) {
                return;
            }
            String serverName = sharedPreferences.getString("flutter.last_server_name", "Snow Service");
            // Guarantees a non-null server name for the restart.
            if (serverName == null) {
                serverName = "Snow Service";
            }
            // Runs the restart on the main thread 2000 ms later. The cooldown stamp is already
            // set, so further switches within 15 s of this one are skipped.
            new Handler(Looper.getMainLooper()).postDelayed(new VpnRestartRunnable(previousTransport, transportForNetwork, lannoVikService, configJson, serverName), 2000L);
        } catch (Exception e) {
            // Any failure is only logged, so the callback never throws back into
            // ConnectivityManager.
            Log.w("LannoVikService", "maybeRestartOnNetworkSwitch error: " + e.getMessage());
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "lp");
        ConnectivityManager connectivityManager = this.connectivityManager;
        // Link changes on a network, such as new addresses or routes, are re-sent as a default
        // update for that same network.
        LannoVikService.notifyDefault(connectivityManager, network, this.listener);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        ConnectivityManager connectivityManager = this.connectivityManager;
        // Re-reports whatever default network is current, instead of passing on the lost one.
        LannoVikService.notifyCurrentDefault(connectivityManager, this.listener);
    }
}
