/*
 * Pushes a VPN state change to Flutter by sending a map of state and connectedAtMs through the
 * shared event sink. Nothing is sent if no listener is currently attached.
 */
package app.http;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import io.flutter.plugin.common.EventChannel;

public final class StateEventRunnable implements Runnable {
    public final long connectedAtMs;
    public final String state;

    public StateEventRunnable(String state, long connectedAtMs) {
        this.state = state;
        this.connectedAtMs = connectedAtMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The sink is read when the task runs, not when it is built, so a listener cancelled in
        // between gets no event.
        EventChannel.EventSink eventSink = VpnStateStreamHandler.eventSink;
        if (eventSink != null) {
            eventSink.success(MapsKt.mapOf(new Pair("state", this.state), new Pair("connectedAtMs", this.connectedAtMs)));
        }
    }
}
