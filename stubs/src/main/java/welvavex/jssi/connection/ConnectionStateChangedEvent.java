// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a change of a connection state.
package welvavex.jssi.connection;

public class ConnectionStateChangedEvent {
    private final ConnectionState connectionState;

    public ConnectionStateChangedEvent(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }
}
