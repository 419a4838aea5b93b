// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): one position event.
package welvavex.jssi.interfaces.gnss.positioning;

public class PositioningObservationEvent {
    private final ObservationContainer observationContainer;

    public PositioningObservationEvent(ObservationContainer observationContainer) {
        this.observationContainer = observationContainer;
    }

    public ObservationContainer getObservationContainer() {
        return observationContainer;
    }
}
