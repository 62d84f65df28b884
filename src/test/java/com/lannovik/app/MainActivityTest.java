package com.lannovik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** MainActivity's channels, driven as Dart drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Process dnsmasq;
    private static HttpServer server;
    /**
     * Written by the server thread on each request and read after the reply arrives; only the
     * latest request's values remain.
     */
    private static String seenHost;
    private static String seenHeader;

    @BeforeClass
    public static void startHosts() throws Exception {
        // dnsmasq answers on 127.0.0.2; the test site lives on 127.0.0.3.
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "-k", "-C", "/dev/null", "--no-resolv", "--no-hosts",
                "--bind-interfaces", "--listen-address=127.0.0.2", "--port=53",
                "--address=/site.test/127.0.0.3", "--address=/loop.test/127.0.0.1", "--address=/carrier.test/166.1.2.3")
                .redirectErrorStream(true).start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.3", 0), 0);
        server.createContext("/", exchange -> {
            seenHost = exchange.getRequestHeaders().getFirst("Host");
            seenHeader = exchange.getRequestHeaders().getFirst("X-Test");
            // Only path /ok gets 200 with "hello"; any other path gets 404 with "nope".
            boolean found = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = (found ? "hello" : "nope").getBytes(StandardCharsets.UTF_8);
            // The HttpServer normalizes header names to one leading capital, so this arrives as
            // X-reply, the key the fetch test reads.
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MainActivity.resolvers = List.of("127.0.0.2");
        // Waits up to 100 × 50 ms = 5 s for the DNS process to start answering before any test
        // runs.
        for (int i = 0; i < 100 && MainActivity.resolveHost("site.test").isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopHosts() {
        server.stop(0);
        dnsmasq.destroy();
    }

    @Before
    public void freshProcess() {
        // Reset per test because the resolver test replaces the list with one that starts at a
        // silent address.
        MainActivity.resolvers = List.of("127.0.0.2");
        // The router is a static shared across activities; clearing it mimics a fresh process so
        // one test's activity cannot answer another's getCommand.
        app.http.MethodRouter.instance = null;
    }

    private static MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume, so its channels exist before
        // the test calls them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler =
                (MethodChannel.MethodCallHandler) activity.getFlutterEngine().getDartExecutor().handlers.get(channel);
        // Synchronous handlers have answered by the time this returns; fetch answers later and
        // needs await.
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    private static Reply await(Reply reply) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper, where fetch posts its answer, with a 10 ms
        // pause for the worker thread: about 10 s before failing.
        for (int i = 0; i < 1000 && !reply.answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(reply.answered);
        return reply;
    }

    @Test
    public void launchRegistersChannelsAndGetCommandAnswersTheLaunchCommand() {
        MainActivity activity = launch(new Intent().putExtra("command", "connect"));
        // The seven channels, in the order expected from the executor's key set.
        assertEquals(Arrays.asList("channel_main_method", "lannovik/vpn_control", "lannovik/vpn_state",
                "lannovik/app_lifecycle", "lannovik/vpn_permission", "lannovik/native_info", "lannovik/native_http"),
                List.copyOf(activity.getFlutterEngine().getDartExecutor().handlers.keySet()));
        assertEquals("connect", call(activity, "channel_main_method", "getCommand", null).value);
        assertTrue(call(activity, "channel_main_method", "other", null).notImplemented);

        // The router is shared, and getCommand follows the latest activity: one without a command.
        MainActivity recreated = launch(new Intent());
        assertNull(call(activity, "channel_main_method", "getCommand", null).value);
        assertNull(call(recreated, "channel_main_method", "getCommand", null).value);
    }

    @Test
    public void requestPermissionAnswersAtOnceWithConsentElseAfterTheConsentScreen() {
        MainActivity activity = launch(new Intent());
        ShadowActivity shadow = shadowOf(activity);
        Reply refused = call(activity, "lannovik/vpn_permission", "requestPermission", null);
        // Consent is asked through an activity started for result, and nothing is answered until
        // that activity returns.
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        assertFalse(refused.answered);
        shadow.receiveResult(consent, Activity.RESULT_CANCELED, null);
        // A cancelled consent screen answers false.
        assertEquals(false, refused.value);

        Reply accepted = call(activity, "lannovik/vpn_permission", "requestPermission", null);
        // The consent request uses request code 1001.
        assertEquals(1001, shadow.getNextStartedActivityForResult().requestCode);
        // A result for another request code, here 1002, leaves the pending reply open.
        activity.onActivityResult(1002, Activity.RESULT_OK, null);
        assertFalse(accepted.answered);
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals(true, accepted.value);
        // After answering, pendingResult is back to null.
        assertNull(activity.pendingResult);

        // A null prepare result means consent was already given, so the reply comes at once.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call(activity, "lannovik/vpn_permission", "requestPermission", null).value);
        assertTrue(call(activity, "lannovik/vpn_permission", "other", null).notImplemented);
    }

    @Test
    public void requestPostNotificationsAsksOnlyWhenNotGranted() {
        MainActivity activity = launch(new Intent());
        // Not yet granted: the call still answers true and asks for the permission with request
        // code 1002.
        assertEquals(true, call(activity, "lannovik/app_lifecycle", "requestPostNotifications", null).value);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        MainActivity granted = launch(new Intent());
        shadowOf(granted).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, call(granted, "lannovik/app_lifecycle", "requestPostNotifications", null).value);
        // Already granted, so no permission request is made.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(call(granted, "lannovik/app_lifecycle", "other", null).notImplemented);
    }

    @Test
    public void nativeInfoAnswersConnectedAtAndAbis() {
        MainActivity activity = launch(new Intent());
        // With no stored connection time the answer is 0.
        assertEquals(0L, call(activity, "lannovik/native_info", "getVpnConnectedAtMs", null).value);
        // The time is read from shared preferences on each call, not cached at launch, so writing
        // it afterwards changes the next answer.
        RuntimeEnvironment.getApplication().getSharedPreferences("lannovik_state", 0).edit()
                .putLong("lannovik.connected_at_ms", 1234L).commit();
        assertEquals(1234L, call(activity, "lannovik/native_info", "getVpnConnectedAtMs", null).value);
        assertEquals(Build.SUPPORTED_ABIS[0], call(activity, "lannovik/native_info", "getPrimaryAbi", null).value);
        assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), call(activity, "lannovik/native_info", "getSupportedAbis", null).value);
        assertTrue(call(activity, "lannovik/native_info", "other", null).notImplemented);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fetchResolvesTheHostAndKeepsItInTheHostHeader() throws Exception {
        MainActivity activity = launch(new Intent());
        int port = server.getAddress().getPort();
        Reply reply = await(call(activity, "lannovik/native_http", "fetch",
                Map.of("url", "http://site.test:" + port + "/ok", "headers", Map.of("X-Test", "1"), "timeoutMs", 5000)));
        Map<String, Object> answer = (Map<String, Object>) reply.value;
        assertEquals(200, answer.get("statusCode"));
        assertEquals("hello", new String((byte[]) answer.get("body"), StandardCharsets.UTF_8));
        assertEquals("yes", ((Map<String, Object>) answer.get("headers")).get("X-reply"));
        // The server saw the original name with its port, so the request went to the address while
        // the Host header kept the name.
        assertEquals("site.test:" + port, seenHost);
        assertEquals("1", seenHeader);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fetchAnswersErrorBodiesFailuresAndMissingUrl() throws Exception {
        MainActivity activity = launch(new Intent());
        int port = server.getAddress().getPort();
        // An address that resolves to nothing is fetched as given.
        Map<String, Object> missing = (Map<String, Object>) await(call(activity, "lannovik/native_http", "fetch",
                Map.of("url", "http://127.0.0.3:" + port + "/gone"))).value;
        // The 404 answer still carries its body, read from the error stream.
        assertEquals(404, missing.get("statusCode"));
        assertEquals("nope", new String((byte[]) missing.get("body"), StandardCharsets.UTF_8));

        // Port 1 has no listener, so the connection fails and the reply is the FETCH error.
        assertEquals("FETCH", await(call(activity, "lannovik/native_http", "fetch",
                Map.of("url", "http://127.0.0.3:1/", "timeoutMs", 2000))).errorCode);
        // Without a url the call fails at once with ARG, with no need to await.
        assertEquals("ARG", call(activity, "lannovik/native_http", "fetch", Map.of()).errorCode);
        assertTrue(call(activity, "lannovik/native_http", "get", null).notImplemented);
    }

    @Test
    public void resolveHostDropsLoopbackAndCarrierAnswers() {
        assertEquals(List.of("127.0.0.3"), MainActivity.resolveHost("site.test"));
        assertTrue(MainActivity.resolveHost("loop.test").isEmpty());
        assertTrue(MainActivity.resolveHost("carrier.test").isEmpty());
        // A resolver that does not answer is passed over for the next one.
        MainActivity.resolvers = List.of("127.0.0.9", "127.0.0.2");
        assertEquals(List.of("127.0.0.3"), MainActivity.resolveHost("site.test"));

        // 12 bytes is the size of a DNS message header, so buffers of 11 and 12 bytes hold no
        // answer record and give no addresses.
        assertTrue(MainActivity.parseAddresses(new byte[11], 11).isEmpty());
        assertTrue(MainActivity.parseAddresses(new byte[12], 12).isEmpty());
    }
}
