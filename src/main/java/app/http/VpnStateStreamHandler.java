/*
 * Backs the Flutter event channel for VPN state. The single INSTANCE keeps the listener's sink in
 * a static field that senders such as StateEventRunnable read to push updates. On listen it
 * replays the current state at once, so a new listener does not wait for the next change. On
 * cancel it clears the sink so sends stop.
 */
package app.http;

import kotlin.collections.MapsKt;

import android.os.Handler;
import android.os.Looper;

import com.lannovik.app.LannoVikService;

import kotlin.Pair;

import io.flutter.plugin.common.EventChannel;

public final class VpnStateStreamHandler implements EventChannel.StreamHandler {
    /**
     * Null while no Dart listener is attached; it is set in onListen and cleared in onCancel.
     */
    public static EventChannel.EventSink eventSink;
    public static final VpnStateStreamHandler INSTANCE = new VpnStateStreamHandler();
    /**
     * A main-looper Handler for posting state sends to the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onListen(Object arguments, EventChannel.EventSink sink) {
        eventSink = sink;
        boolean active = LannoVikService.sessionActive;
        String state = active ? "connected" : "disconnected";
        // connectedAtMs is 0 whenever no session is active, so a disconnected state never carries
        // a timestamp.
        long connectedAtMs = active ? LannoVikService.connectedSinceMs : 0L;
        Pair statePair = new Pair("state", state);
        Pair connectedAtPair = new Pair("connectedAtMs", connectedAtMs);
        if (sink != null) {
            sink.success(MapsKt.mapOf(statePair, connectedAtPair));
        }
    }
}
