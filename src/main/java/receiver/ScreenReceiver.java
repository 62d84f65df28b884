package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lannovik.app.LannoVikService;

import libbox.InterfaceUpdateListener;

/**
 * Kind 1: when the screen comes on or the user unlocks during a session, the current default
 * interface is reported to the engine again, since callbacks may have been held back while dozing.
 */
public final class ScreenReceiver extends BroadcastReceiver {
    public final int kind;
    public final LannoVikService service;

    public ScreenReceiver(int kind, LannoVikService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        InterfaceUpdateListener listener = this.service.interfaceListener;
        if (!LannoVikService.sessionActive || listener == null) {
            return;
        }
        LannoVikService.notifyCurrentDefault(this.service.getSystemService(ConnectivityManager.class), listener);
    }
}
