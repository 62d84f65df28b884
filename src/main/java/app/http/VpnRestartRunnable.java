/*
 * A Runnable that restarts the VPN after a network switch. If a session is still active it stops
 * the command server, then it starts again with the saved config JSON and server name. The two
 * transport values are used only in the log line.
 */
package app.http;

import android.util.Log;

import com.lannovik.app.LannoVikService;

public final class VpnRestartRunnable implements Runnable {
    public final int oldNetType;
    public final int newNetType;
    public final LannoVikService service;
    public final String configJson;
    public final String serverName;

    public VpnRestartRunnable(int oldNetType, int newNetType, LannoVikService lannoVikService, String configJson, String serverName) {
        this.oldNetType = oldNetType;
        this.newNetType = newNetType;
        this.service = lannoVikService;
        this.configJson = configJson;
        this.serverName = serverName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Log.i("LannoVikService", "Auto-restart after network switch (" + this.oldNetType + " → " + this.newNetType + ")");
        // The session is checked again when the task runs, since it may have ended during the
        // posting delay. handleStart is called either way.
        if (LannoVikService.sessionActive) {
            this.service.stopCommandServer();
        }
        this.service.handleStart(this.configJson, this.serverName);
    }
}
