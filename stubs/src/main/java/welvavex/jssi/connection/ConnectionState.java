// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): state of a sensor or TCP link.
package welvavex.jssi.connection;

public enum ConnectionState {
    Connecting, Connected, Disconnecting, Disconnected, LinkDown
}
