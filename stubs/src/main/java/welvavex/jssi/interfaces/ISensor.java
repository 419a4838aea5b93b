// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): one receiver (sensor) of a driver.
package welvavex.jssi.interfaces;

import welvavex.jssi.connection.ConnectionParameterType;
import welvavex.jssi.connection.ConnectionSettings;
import welvavex.jssi.connection.IConnectionParameter;
import welvavex.jssi.connection.IConnectionStateChangedListener;

public interface ISensor {
    IConnectionParameter createConnectionParameter(ConnectionParameterType type);
    /** Returns the interface object of that type; callers cast it. */
    Object getInterface(SsiInterfaceType type);
    void addConnectionStateChangedListener(IConnectionStateChangedListener listener);
    void beginConnect(ConnectionSettings settings, AsyncCallback<Void> callback);
    void beginDisconnect(AsyncCallback<Void> callback);
}
