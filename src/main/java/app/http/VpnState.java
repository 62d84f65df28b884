package app.http;

/**
 * The tunnel states published on lannovik/vpn_state; Dart receives the lower-case name.
 */
public enum VpnState {
    CONNECTING,
    CONNECTED,
    PAUSED,
    DISCONNECTING,
    DISCONNECTED,
    ERROR
}
