// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): one satellite update.
package welvavex.jssi.interfaces.gnss.satellites;

public class SatelliteUpdateEvent {
    private final SatelliteUpdateContainer satelliteUpdateContainer;

    public SatelliteUpdateEvent(SatelliteUpdateContainer satelliteUpdateContainer) {
        this.satelliteUpdateContainer = satelliteUpdateContainer;
    }

    public SatelliteUpdateContainer getSatelliteUpdateContainer() {
        return satelliteUpdateContainer;
    }
}
