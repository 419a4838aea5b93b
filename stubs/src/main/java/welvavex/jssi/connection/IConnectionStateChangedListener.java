// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for connection state changes.
package welvavex.jssi.connection;

public interface IConnectionStateChangedListener {
    void connectionStateChanged(ConnectionStateChangedEvent event);
}
