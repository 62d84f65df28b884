package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public final class VpnCompat {
    private VpnCompat() {}

    // API 34+: the tunnel service runs in the foreground as special use, under notification 1001.
    public static void startForegroundSpecialUse(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    // API 29+: the tunnel does not make the connection metered.
    public static void configureBuilder(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
