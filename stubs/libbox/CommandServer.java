// Stand-in for sing-box's libbox command server: it reads the config's tun inbound into TunOptions,
// starts the platform's default-interface monitor, opens the TUN and lists the interfaces, as the
// engine does; it is itself the engine's interface listener, keeping the last default reported.
package libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer implements InterfaceUpdateListener {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private boolean monitoring;
    public volatile String defaultInterfaceName;
    public volatile int defaultInterfaceIndex = -1;
    public volatile boolean defaultInterfaceExpensive;
    public volatile int tunFd = -1;
    public final List<String> interfaceNames = new ArrayList<>();

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
        // Only a flag is set here, whereas the libbox server also starts listening for command
        // clients.
        started = true;
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) {
            throw new IllegalStateException("command server not started");
        }
        // Only the first tun inbound is read, to open the TUN, whereas the engine starts every
        // inbound, outbound and route in the config.
        JSONObject root = new JSONObject(config);
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                openTun(inbound);
                return;
            }
        }
        handler.writeDebugMessage("no tun inbound");
    }

    private void openTun(JSONObject inbound) throws Exception {
        TunOptions tun = new TunOptions();
        tun.mtu = inbound.optInt("mtu", 9000);
        tun.autoRoute = inbound.optBoolean("auto_route", false);
        for (String address : strings(inbound, "address")) {
            int slash = address.indexOf('/');
            RoutePrefix prefix = new RoutePrefix(address.substring(0, slash), Integer.parseInt(address.substring(slash + 1)));
            (address.contains(":") ? tun.inet6 : tun.inet4).add(prefix);
        }
        tun.include.addAll(strings(inbound, "include_package"));
        tun.exclude.addAll(strings(inbound, "exclude_package"));
        if (!monitoring) {
            platform.startDefaultInterfaceMonitor(this);
            monitoring = true;
        }
        tunFd = platform.openTun(tun);
        interfaceNames.clear();
        for (NetworkInterfaceIterator it = platform.getInterfaces(); it.hasNext(); ) {
            interfaceNames.add(it.next().name);
        }
    }

    // A field given as one string or as a list of strings.
    private static List<String> strings(JSONObject object, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            String single = object.optString(key, "");
            if (!single.isEmpty()) {
                values.add(single);
            }
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
        return values;
    }

    @Override
    public void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained) {
        defaultInterfaceName = interfaceName;
        defaultInterfaceIndex = interfaceIndex;
        defaultInterfaceExpensive = isExpensive;
    }

    public void close() throws Exception {
        if (monitoring) {
            platform.closeDefaultInterfaceMonitor(this);
            monitoring = false;
        }
        started = false;
    }
}
