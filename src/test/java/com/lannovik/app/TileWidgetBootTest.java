/*
 * Robolectric tests that drive TileService, LannoVikWidget and BootReceiver, then check what each
 * asks Android to start. Depending on the case, that is a VPN_START or VPN_STOP intent to
 * LannoVikService, or MainActivity when there is no saved config or no VPN consent. Tests read
 * state from the static LannoVikService.sessionActive, which they set by hand to stand for the
 * service. They also read two SharedPreferences files: Flutter's, with "flutter."-prefixed keys,
 * which the tile and boot receiver use, and "lannovik_widget", which the widget uses. Helpers pop
 * the recorded start queues, so a following null check proves exactly one start happened.
 */
package com.lannovik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.crypto.tink.shaded.protobuf.WidgetState;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/** The Quick Settings tile, the home-screen widget and boot autostart. */
@RunWith(RobolectricTestRunner.class)
public class TileWidgetBootTest {
    private static final String STOP = "com.lannovik.app.VPN_STOP";
    /**
     * The shadow keeps queues of started services and activities, and getNextStartedService and
     * getNextStartedActivity each remove one entry per call.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * sessionActive is static, so a test that leaves it true would make the next test's tile or
     * widget see a running session.
     */
    @After
    public void tearDown() { LannoVikService.sessionActive = false; }

    /**
     * Flutter's shared_preferences plugin stores its values in this file under keys prefixed with
     * "flutter.", which is why the tests write keys like "flutter.last_vpn_config".
     */
    private SharedPreferences flutter() { return app.getSharedPreferences("FlutterSharedPreferences", 0); }

    /**
     * The main looper is paused in Robolectric, so advancing its clock by ms runs delayed posts
     * such as the tile refresh; idle(0) runs only tasks already due, like a pending broadcast.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private SharedPreferences widgetPrefs() { return app.getSharedPreferences("lannovik_widget", 0); }

    /**
     * The label is expected to be the same fixed text in every state; only the state and subtitle
     * change.
     */
    private static void assertState(Tile tile, int state, String subtitle) {
        assertEquals(state, tile.getState());
        assertEquals("Snow Service", tile.getLabel());
        assertEquals(subtitle, tile.getSubtitle());
    }

    /** Exactly one service start: an intent with this action to LannoVikService. */
    private Intent assertServiceStarted(String action) {
        Intent started = shadowApp.getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(action, started.getAction());
        assertEquals(LannoVikService.class.getName(), started.getComponent().getClassName());
        // Popping once more and getting null proves the component queued no second start, for
        // example both a STOP and a START.
        assertNull(shadowApp.getNextStartedService());
        return started;
    }

    private void assertStartedWith(String config, String server) {
        // The tile, widget and boot receiver are all expected to pass the config and server name
        // in these two extras.
        Intent started = assertServiceStarted("com.lannovik.app.VPN_START");
        assertEquals(config, started.getStringExtra("extra_config"));
        assertEquals(server, started.getStringExtra("extra_server_name"));
    }

    /** The app opened (launcher activity, new task), no service started. */
    private void assertAppOpened() {
        Intent opened = shadowApp.getNextStartedActivity();
        assertNotNull("app not opened", opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // An activity started from a service or receiver context needs FLAG_ACTIVITY_NEW_TASK, so
        // the bit must be set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening the app is the fallback instead of starting the VPN, so no service start may be
        // queued alongside it.
        assertNull(shadowApp.getNextStartedService());
    }

    // Quick Settings tile

    @Test
    public void tileShowsSessionAndTapStartsThenStops() {
        // commit writes synchronously, so the values are on disk before the tile reads them on
        // click.
        flutter().edit().putString("flutter.last_vpn_config", "{\"c\":1}")
                .putString("flutter.last_server_name", "Frankfurt").commit();
        // A null prepare result means VpnService.prepare reports consent already given.
        ShadowVpnService.setPrepareResult(null);
        TileService service = Robolectric.setupService(TileService.class);
        // The first refresh runs here; sessionActive is false, so the tile starts inactive.
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertState(tile, Tile.STATE_INACTIVE, "Отключено");

        service.onClick();
        // The tile switches to active with a connecting subtitle at once, before the service
        // reports anything.
        assertState(tile, Tile.STATE_ACTIVE, "Подключение…");
        assertStartedWith("{\"c\":1}", "Frankfurt");
        // the service comes up: the delayed refresh shows the server
        LannoVikService.sessionActive = true;
        idle(1500);
        assertState(tile, Tile.STATE_ACTIVE, "Frankfurt");

        // With sessionActive now true, a second tap must stop rather than start again.
        service.onClick();
        assertState(tile, Tile.STATE_INACTIVE, "Отключение…");
        assertServiceStarted(STOP);
        LannoVikService.sessionActive = false;
        idle(1500);
        assertState(tile, Tile.STATE_INACTIVE, "Отключено");
    }

    @Test
    public void tileTapOpensAppWithoutConfigOrConsent() {
        TileService service = Robolectric.setupService(TileService.class);
        service.onStartListening();
        ShadowVpnService.setPrepareResult(null);
        // The config is checked as well as consent: with consent but nothing saved under
        // flutter.last_vpn_config, the tap falls back to opening the app.
        service.onClick(); // consent, no config
        assertAppOpened();
        flutter().edit().putString("flutter.last_vpn_config", "").commit();
        service.onClick(); // an empty config is none
        assertAppOpened();

        flutter().edit().putString("flutter.last_vpn_config", "{}").commit();
        // A non-null prepare intent means consent is still needed, so even a saved "{}" config
        // must not start the service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        service.onClick(); // config, no consent
        assertAppOpened();
        // Falling back to the app leaves the tile showing disconnected.
        assertState(service.getQsTile(), Tile.STATE_INACTIVE, "Отключено");
    }

    @Test
    public void tileActiveWithoutSavedServerShowsAppName() {
        // Set before the service is built, so onTileAdded's refresh already sees a running
        // session.
        LannoVikService.sessionActive = true;
        TileService service = Robolectric.setupService(TileService.class);
        service.onTileAdded();
        // With no saved server name, the subtitle falls back to the same text as the label.
        assertState(service.getQsTile(), Tile.STATE_ACTIVE, "Snow Service");
        // A whitespace-only name counts as missing, so the subtitle stays the label rather than "
        // ".
        flutter().edit().putString("flutter.last_server_name", "  ").commit();
        service.refreshTile();
        assertState(service.getQsTile(), Tile.STATE_ACTIVE, "Snow Service");
    }

    @Test
    public void tileFollowsTileUpdateOnlyWhileListening() {
        flutter().edit().putString("flutter.last_server_name", "Oslo").commit();
        TileService service = Robolectric.setupService(TileService.class);
        Tile tile = service.getQsTile();
        service.onStartListening();
        service.onStartListening(); // a second start must not register twice
        LannoVikService.sessionActive = true;
        // The TILE_UPDATE broadcast makes the listening tile re-read sessionActive and the saved
        // server name.
        sendTileUpdate();
        assertState(tile, Tile.STATE_ACTIVE, "Oslo");

        service.onStopListening();
        LannoVikService.sessionActive = false;
        sendTileUpdate();
        // The tile still shows active although sessionActive is false, which proves the receiver
        // was unregistered by onStopListening.
        assertState(tile, Tile.STATE_ACTIVE, "Oslo");

        service.onStartListening(); // listening again registers again
        LannoVikService.sessionActive = true;
        // The new name shows up only because the refresh re-reads preferences on each broadcast.
        flutter().edit().putString("flutter.last_server_name", "Riga").commit();
        sendTileUpdate();
        assertState(tile, Tile.STATE_ACTIVE, "Riga");
    }

    private void sendTileUpdate() {
        // setPackage keeps the broadcast inside the app; idle(0) then delivers it on the main
        // looper.
        app.sendBroadcast(new Intent("com.lannovik.app.TILE_UPDATE").setPackage(app.getPackageName()));
        idle(0);
    }

    // home-screen widget

    @Test
    public void widgetShowsStateAndTapStartsWithWidgetConfig() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the layout and runs the provider's update for the new id.
        int id = widgets.createWidget(LannoVikWidget.class, R.layout.lannovik_widget);
        // When off, the server line shows a dash rather than an empty string.
        assertWidget(widgets.getViewFor(id), false, "Выкл", "—");

        WidgetState.update(app, true, "Frankfurt");
        // The view is fetched again after update because each update re-renders it; this one is
        // kept for the tap below.
        View view = widgets.getViewFor(id);
        assertWidget(view, true, "Вкл", "Frankfurt");
        // A blank server name renders as the dash, just as a missing one does.
        WidgetState.update(app, false, " ");
        assertWidget(widgets.getViewFor(id), false, "Выкл", "—");

        // A tap reaches LannoVikWidget as WIDGET_TOGGLE and starts the widget's config.
        widgetPrefs().edit().putString("last_config", "{\"w\":2}").putString("server_name", "Oslo").commit();
        // The widget reads its own "lannovik_widget" file, not Flutter's, so "{\"w\":2}" and
        // "Oslo" must come back in the start extras.
        ShadowVpnService.setPrepareResult(null);
        // The click fires the widget's PendingIntent; idle(0) delivers the resulting WIDGET_TOGGLE
        // to the provider.
        view.findViewById(R.id.widget_root).performClick();
        idle(0);
        assertStartedWith("{\"w\":2}", "Oslo");
        assertNull(shadowApp.getNextStartedActivity());
    }

    private static void assertWidget(View view, boolean on, String status, String server) {
        assertEquals(status, ((TextView) view.findViewById(R.id.widget_status)).getText().toString());
        assertEquals(server, ((TextView) view.findViewById(R.id.widget_server)).getText().toString());
        ImageView icon = view.findViewById(R.id.widget_icon);
        // getCreatedFromResId tells which drawable resource was set, telling the on icon from the
        // off icon.
        assertEquals(on ? R.drawable.ic_widget_on : R.drawable.ic_widget_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void widgetTapStopsOrOpensApp() {
        Intent toggle = new Intent("com.lannovik.app.WIDGET_TOGGLE");
        // onReceive is called directly here, skipping the click and PendingIntent path used above.
        LannoVikWidget widget = new LannoVikWidget();
        widgetPrefs().edit().putString("last_config", "{}").commit();
        LannoVikService.sessionActive = true;
        // While a session is active the toggle stops it, whatever config is saved.
        widget.onReceive(app, toggle);
        assertServiceStarted(STOP);

        LannoVikService.sessionActive = false;
        widget.onReceive(app, toggle); // config, no consent
        assertAppOpened();

        ShadowVpnService.setPrepareResult(null);
        // A whitespace-only config counts as none, like the removed key below.
        widgetPrefs().edit().putString("last_config", " ").commit();
        widget.onReceive(app, toggle); // consent, blank config
        assertAppOpened();
        widgetPrefs().edit().remove("last_config").commit();
        widget.onReceive(app, toggle); // consent, no config
        assertAppOpened();
    }

    // boot autostart

    @Test
    public void bootStartsSavedConfigWhenAutostartIsOn() {
        // All three values live in Flutter's file; the boot receiver does not read the widget's
        // config.
        flutter().edit().putBoolean("flutter.autostart", true)
                .putString("flutter.last_vpn_config", "{\"b\":3}")
                .putString("flutter.last_server_name", "Oslo").commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertStartedWith("{\"b\":3}", "Oslo");
    }

    @Test
    public void bootDoesNothingWithoutAutostartConfigOrBootAction() {
        BootReceiver boot = new BootReceiver();
        flutter().edit().putBoolean("flutter.autostart", true).commit();
        boot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); // no config
        assertNull(shadowApp.getNextStartedService());

        flutter().edit().putString("flutter.last_vpn_config", "{}").commit();
        // Only ACTION_BOOT_COMPLETED starts the service; the locked-boot action is ignored even
        // with autostart and a config.
        boot.onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED)); // another action
        assertNull(shadowApp.getNextStartedService());

        flutter().edit().putBoolean("flutter.autostart", false).commit();
        boot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); // autostart off
        assertNull(shadowApp.getNextStartedService());
    }
}
