// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the Bluetooth address of the receiver to connect to.
package welvavex.jssi.connection;

public interface IConnectionParameterBluetoothSettings extends IConnectionParameter {
    String getAddress();
    void setAddress(String address);
}
