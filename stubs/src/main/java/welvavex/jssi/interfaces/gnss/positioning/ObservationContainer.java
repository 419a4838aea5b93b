// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the observations of one position event.
package welvavex.jssi.interfaces.gnss.positioning;

import java.util.EnumMap;
import java.util.Map;

public class ObservationContainer {
    private final Map<GNSSObservationType, IObservation> observations;

    public ObservationContainer(Map<GNSSObservationType, IObservation> observations) {
        this.observations = new EnumMap<>(observations);
    }

    public boolean hasObservation(GNSSObservationType type) {
        return observations.containsKey(type);
    }

    public IObservation getObservation(GNSSObservationType type) {
        return observations.get(type);
    }
}
