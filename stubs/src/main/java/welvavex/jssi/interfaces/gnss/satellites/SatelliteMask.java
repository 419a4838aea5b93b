// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the satellite mask of the receiver.
package welvavex.jssi.interfaces.gnss.satellites;

import java.util.ArrayList;
import java.util.List;

public class SatelliteMask {
    private final List<ISatelliteMaskParameter> parameters;

    public SatelliteMask(List<ISatelliteMaskParameter> parameters) {
        this.parameters = new ArrayList<>(parameters);
    }

    public List<ISatelliteMaskParameter> getParameters() {
        return parameters;
    }
}
