/*
 * Robolectric tests that launch MainActivity and take the handlers it registered on the Dart
 * executor for "lannovik/vpn_control" and "lannovik/vpn_state". They call control methods as Dart
 * would and record every state event. A control call only queues an intent, so deliver() must
 * follow it to hand that intent to LannoVikService through one ServiceController, which creates
 * the service once and reuses it. Assertions then read the TUN builder shadow, the foreground
 * notification, SharedPreferences, the connectivity manager's callbacks and the engine object.
 * Static state (MethodRouter.instance, VpnStateStreamHandler.eventSink, LannoVikService fields)
 * outlives a test, so setup and teardown reset it.
 */
package com.lannovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import libbox.CommandServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

import app.http.MethodRouter;
import app.http.NetworkChangeCallback;
import app.http.ServiceTimerTask;
import app.http.VpnStateStreamHandler;
import tun.ShadowVpnServiceBuilder;

/** vpn_control and vpn_state as Dart uses them, LannoVikService as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest {
    private static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],"
            + "\"mtu\":1400,\"auto_route\":true,\"include_package\":[\"com.lannovik.app\",\"org.browser\"]}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in parallel by the state sink: index i of states and of connectedAt come from the
     * same event.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Long> connectedAt = new ArrayList<>();
    private MethodChannel.MethodCallHandler control;
    /**
     * Null until the first deliver; kept afterwards so later intents reach the same service
     * instance, as on a device.
     */
    private ServiceController<LannoVikService> controller;

    @Before
    public void launchApp() {
        // Cleared so that nothing left by a previous test carries over into this activity's setup.
        MethodRouter.instance = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Keyed by channel name, so the control and state handlers can be called directly without
        // a Dart side.
        Map<String, Object> handlers = activity.getFlutterEngine().getDartExecutor().handlers;
        control = (MethodChannel.MethodCallHandler) handlers.get("lannovik/vpn_control");
        ((EventChannel.StreamHandler) handlers.get("lannovik/vpn_state")).onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                states.add((String) ((Map<?, ?>) event).get("state"));
                connectedAt.add((Long) ((Map<?, ?>) event).get("connectedAtMs"));
            }

            @Override
            public void error(String code, String message, Object details) {}

            @Override
            public void endOfStream() {}
        });
    }

    @After
    public void endSession() {
        if (controller != null) {
            // Destroying the service lets it release its wake lock and callbacks before the next
            // test.
            controller.destroy();
        }
        idle();
        // The sink is static, so leaving it set would route another test's events into this test's
        // lists.
        VpnStateStreamHandler.eventSink = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the success value, or the error code when error was called. Both notImplemented and
     * an unanswered call give null, so tests can compare either kind of outcome with one
     * assertEquals.
     */
    private Object call(String method, Map<String, String> arguments) {
        Reply reply = new Reply();
        control.onMethodCall(new MethodCall(method, arguments), reply);
        return reply.answered && reply.errorCode == null ? reply.value : reply.errorCode;
    }

    // Delivers the intent the app sent last to the service, as Android would.
    private LannoVikService deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The first delivery creates the service; later ones reuse the controller with the new
        // intent instead of making a second service.
        controller = controller == null ? Robolectric.buildService(LannoVikService.class, intent).create()
                : controller.withIntent(intent);
        // Runs onStartCommand with flags 0 and start id 1, then idles so posted work and state
        // events finish before returning.
        controller.startCommand(0, 1);
        idle();
        return controller.get();
    }

    private LannoVikService startSession(String config) {
        // Consent granted, so start answers "starting" and queues the service intent that
        // deliver() then runs.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("starting", call("start", Map.of("config", config, "serverName", "Berlin")));
        return deliver();
    }

    private SharedPreferences flutterPrefs() {
        return app.getSharedPreferences("FlutterSharedPreferences", 0);
    }

    private static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void startWithConsentOpensTheTunAndPublishesConnected() throws Exception {
        // Consent is not granted yet, so start returns the error code and must queue nothing.
        assertEquals("PERMISSION_REQUIRED", call("start", Map.of("config", CONFIG)));
        assertNull(shadowOf(app).getNextStartedService());

        LannoVikService service = startSession(CONFIG);
        // The shadow keeps the builder from the most recent establish call in a static field.
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(List.of("172.19.0.1/30", "fdfe::1/126"), tun.addresses);
        assertEquals(1400, tun.mtu);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("1.1.1.1", "8.8.8.8"), tun.dnsServers);
        // The app's own package is dropped from include_package, leaving only org.browser.
        assertEquals(List.of("org.browser"), tun.allowedApplications);
        // The first "disconnected" comes from onListen; connecting and connected come from the
        // session start.
        assertEquals(List.of("disconnected", "connecting", "connected"), states);
        // Entry 2 belongs to the connected event and carries the same timestamp as the static
        // connectedSinceMs.
        assertEquals(LannoVikService.connectedSinceMs, (long) connectedAt.get(2));
        assertTrue(connectedAt.get(2) > 0);
        assertEquals("connected", call("getState", null));
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification running = shadowOf(service).getLastForegroundNotification();
        // The title is the app label, " * ", then the serverName passed to start.
        assertEquals("Snow Service * Berlin", text(running, Notification.EXTRA_TITLE));
        assertEquals("Пауза", running.actions[0].title.toString());
        SharedPreferences widget = app.getSharedPreferences("lannovik_widget", 0);
        assertTrue(widget.getBoolean("vpn_running", false));
        assertEquals("Berlin", widget.getString("server_name", null));
        // The config is written to last_config.json unchanged, and geoip.db is present after
        // start.
        assertEquals(CONFIG, Files.readString(new File(service.getFilesDir(), "last_config.json").toPath()));
        assertTrue(new File(service.getFilesDir(), "geoip.db").exists());
    }

    @Test
    public void excludeRulesApplyWhenNoIncludeAndFailedStartsStopTheService() {
        // No include_package, so exclude_package applies. The service adds its own package after
        // org.bank; without auto_route no routes are added, and a single-string address is
        // accepted.
        startSession("{\"inbounds\":[{\"type\":\"tun\",\"address\":\"10.0.0.1/24\",\"exclude_package\":[\"org.bank\"]}]}");
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(List.of("org.bank", "com.lannovik.app"), tun.disallowedApplications);
        assertTrue(tun.routes.isEmpty());
        assertEquals(List.of("10.0.0.1/24"), tun.addresses);

        // Starting again while running restarts in place; a config that is not JSON ends in error.
        states.clear();
        assertEquals("starting", call("start", Map.of("config", "not json")));
        LannoVikService service = deliver();
        // Only connecting then error, because states was cleared just before.
        assertEquals(List.of("connecting", "error"), states);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(LannoVikService.sessionActive);
        // Android then destroys the stopped service, which lets the wake lock go.
        controller.destroy();
        // Nulling it makes the next deliver build a fresh service instead of reusing the destroyed
        // one.
        controller = null;
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Consent revoked before the service starts: no TUN, and the started engine is closed.
        call("start", Map.of("config", CONFIG));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        deliver();
        assertEquals("error", states.get(states.size() - 1));
        // No network callback remains registered after the failed start.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void pauseResumeStopAndStickyRestart() {
        // The saved server name "Oslo" differs from the "Berlin" passed by startSession; the
        // resume title below shows Oslo, so resume reads the saved name.
        flutterPrefs().edit().putString("flutter.last_vpn_config", CONFIG).putString("flutter.last_server_name", "Oslo").commit();
        LannoVikService service = startSession(CONFIG);
        states.clear();

        assertEquals("pausing", call("pause", null));
        deliver();
        // Pausing emits only paused, with no connecting or disconnected in between.
        assertEquals(List.of("paused"), states);
        assertEquals("paused", call("getState", null));
        Notification paused = shadowOf(service).getLastForegroundNotification();
        // While paused the notification swaps the pause action for resume and adds a second,
        // disconnect action.
        assertEquals("Возобновить", paused.actions[0].title.toString());
        assertEquals("Отключить", paused.actions[1].title.toString());

        assertEquals("resuming", call("resume", null));
        deliver();
        assertEquals(List.of("paused", "connecting", "connected"), states);
        assertEquals("Snow Service * Oslo", text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TITLE));

        // A start from the app while paused connects afresh.
        assertEquals("pausing", call("pause", null));
        deliver();
        // By now states holds paused, connecting, connected, paused, and this start adds
        // connecting and connected, so entries 0 to 5 are used.
        startSession(CONFIG);
        assertEquals("connected", call("getState", null));
        assertEquals("Пауза", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());

        assertEquals("stopping", call("stop", null));
        deliver();
        // stop therefore adds entries 6 and 7.
        assertEquals(List.of("disconnecting", "disconnected"), states.subList(6, 8));
        assertEquals("disconnected", call("getState", null));
        // Stop clears the stored connect time, marks user_stopped in Flutter's preferences, and
        // sets the widget's vpn_running to false.
        assertEquals(0L, app.getSharedPreferences("lannovik_state", 0).getLong("lannovik.connected_at_ms", 0L));
        assertTrue(flutterPrefs().getBoolean("lannovik.user_stopped", false));
        assertFalse(app.getSharedPreferences("lannovik_widget", 0).getBoolean("vpn_running", true));

        // The system's sticky restart stays down after a user stop, and recovers otherwise.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertFalse(LannoVikService.sessionActive);
        flutterPrefs().edit().putBoolean("lannovik.user_stopped", false).commit();
        // With the flag cleared, the same null-intent restart brings the session back and keeps
        // the service sticky.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3));
        assertTrue(LannoVikService.sessionActive);
    }

    @Test
    public void notificationShowsSpeedsAndTotalsFromTheStatsEndpoint() throws Exception {
        // Totals grow with time (about 500 and 250 B/s), so any two polls differ.
        long since = System.currentTimeMillis();
        HttpServer stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 9091), 0);
        stats.createContext("/connections", exchange -> {
            long ms = System.currentTimeMillis() - since + 1;
            byte[] body = ("{\"downloadTotal\": " + ms / 2 + ", \"uploadTotal\": " + ms / 4 + ", \"connections\": []}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        stats.start();
        try {
            LannoVikService service = startSession(CONFIG);
            // Two polls 400 ms apart give the timer task two differing totals, so it can compute
            // speeds.
            new ServiceTimerTask(service).run();
            // Real sleep, not looper time, because the server computes its totals from
            // System.currentTimeMillis.
            Thread.sleep(400);
            new ServiceTimerTask(service).run();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // The leading digit must be 1 to 9, so both speeds must be positive.
            assertTrue(text(notification, Notification.EXTRA_TEXT).matches("v [1-9]\\d* B/s  \\^ [1-9]\\d* B/s"));
            assertTrue(text(notification, Notification.EXTRA_BIG_TEXT).matches("(?s).*Трафик: v [1-9]\\d* B  \\^ [1-9]\\d* B"));
            // Elapsed time in hh:mm:ss, still under ten seconds this soon after start.
            assertTrue(text(notification, Notification.EXTRA_SUB_TEXT).matches("00:00:0\\d"));
        } finally {
            // Stopping in finally frees port 9091 even when an assertion fails.
            stats.stop(0);
        }
    }

    /**
     * Registers capabilities and link properties for the id with the shadow connectivity manager,
     * giving each network the address 10.1.0.<id>/24.
     */
    private Network network(int id, int transport, String interfaceName) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(interfaceName);
        link.addLinkAddress(new LinkAddress("10.1.0." + id + "/24"));
        shadowOf(manager).setLinkProperties(network, link);
        return network;
    }

    @Test
    public void defaultInterfaceReachesTheEngineOnStartChangeLossAndScreenOn() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Reusing the active network's id makes cellular rmnet0 the default the service reads at
        // start.
        Network active = network(manager.getActiveNetwork().getNetId(), NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet0");
        LannoVikService service = startSession(CONFIG);
        // The object the service reports interface changes to is the engine's CommandServer, whose
        // fields record what it was told.
        CommandServer engine = (CommandServer) service.interfaceListener;
        assertEquals("rmnet0", engine.defaultInterfaceName);
        // A cellular default is reported as expensive.
        assertTrue(engine.defaultInterfaceExpensive);
        assertEquals(List.of("rmnet0"), engine.interfaceNames);

        NetworkChangeCallback callback = (NetworkChangeCallback) shadowOf(manager).getNetworkCallbacks().iterator().next();
        callback.onAvailable(network(70, NetworkCapabilities.TRANSPORT_WIFI, "lo"));
        assertEquals("lo", engine.defaultInterfaceName);
        assertTrue(engine.defaultInterfaceIndex > 0);
        // A VPN-transport network is skipped, so the default stays on lo.
        callback.onAvailable(network(71, NetworkCapabilities.TRANSPORT_VPN, "tun0"));
        assertEquals("lo", engine.defaultInterfaceName);
        callback.onLost(active);
        // After the loss the engine again reports rmnet0, the interface of the manager's active
        // network.
        assertEquals("rmnet0", engine.defaultInterfaceName);

        // Only the link properties change here and no callback fires; the screen-on broadcast is
        // what makes the service re-read the default.
        network(active.getNetId(), NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet1");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("rmnet1", engine.defaultInterfaceName);
    }

    @Test
    public void aTransportSwitchRestartsOnceWithinTheCooldown() {
        flutterPrefs().edit().putString("flutter.last_vpn_config", CONFIG).commit();
        LannoVikService service = startSession(CONFIG);
        // 20 seconds pass first, so the switches below are not held back by any delay measured
        // from the session start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        NetworkChangeCallback callback = (NetworkChangeCallback) shadowOf(app.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        Network wifi = network(80, NetworkCapabilities.TRANSPORT_WIFI, "wlan0");
        Network cellular = network(81, NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet0");
        // Three quick transport changes, wifi to cellular to wifi, must cause just one restart.
        callback.onAvailable(wifi);
        callback.onAvailable(cellular);
        callback.onAvailable(wifi);
        states.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("connecting", "connected"), states);
        // 1 is NetworkCapabilities.TRANSPORT_WIFI, the last transport seen.
        assertEquals(1, service.lastTransport);

        // Past the cooldown, the next switch restarts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        callback.onAvailable(cellular);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4, states.size());
    }
}
