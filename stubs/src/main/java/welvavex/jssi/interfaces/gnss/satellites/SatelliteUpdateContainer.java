// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the satellites of one satellite update.
package welvavex.jssi.interfaces.gnss.satellites;

import java.util.List;

public class SatelliteUpdateContainer {
    private final List<Satellite> satellites;

    public SatelliteUpdateContainer(List<Satellite> satellites) {
        this.satellites = satellites;
    }

    public List<Satellite> getSatellites() {
        return satellites;
    }
}
