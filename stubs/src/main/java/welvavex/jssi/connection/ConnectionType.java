// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): how the controller reaches the receiver.
package welvavex.jssi.connection;

public enum ConnectionType {
    InternalBluetooth
}
