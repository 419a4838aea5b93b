// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of connection parameter.
package welvavex.jssi.connection;

public enum ConnectionParameterType {
    BluetoothSettings
}
