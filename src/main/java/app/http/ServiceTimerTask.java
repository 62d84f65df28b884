/*
 * A timer task that polls the service's traffic counters and then updates its notification, so
 * each tick shows freshly polled figures.
 */
package app.http;

import com.lannovik.app.LannoVikService;

import java.util.TimerTask;

public final class ServiceTimerTask extends TimerTask {
    public final LannoVikService service;

    public ServiceTimerTask(LannoVikService lannoVikService) {
        this.service = lannoVikService;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        try {
            this.service.pollTrafficStats();
            // Exceptions are swallowed so a failed tick does not escape into java.util.Timer,
            // whose thread would otherwise end.
            this.service.updateNotification();
        } catch (Exception e) {
        }
    }
}
