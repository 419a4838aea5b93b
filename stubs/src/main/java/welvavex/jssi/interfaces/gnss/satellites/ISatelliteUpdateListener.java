// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for satellite updates.
package welvavex.jssi.interfaces.gnss.satellites;

public interface ISatelliteUpdateListener {
    void onUpdate(SatelliteUpdateEvent event);
}
