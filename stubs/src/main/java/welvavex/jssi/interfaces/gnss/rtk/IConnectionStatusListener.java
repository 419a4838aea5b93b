// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for NTRIP stream status.
package welvavex.jssi.interfaces.gnss.rtk;

public interface IConnectionStatusListener {
    void onConnectionaStatusChange(ConnectionStatusUpdate update);
}
