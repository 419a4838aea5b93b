// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a change of the current power source.
package welvavex.jssi.interfaces.power;

public class PowerSourceChangedEvent {
    private final IPowerSource powerSource;

    public PowerSourceChangedEvent(IPowerSource powerSource) {
        this.powerSource = powerSource;
    }

    public IPowerSource getPowerSource() {
        return powerSource;
    }
}
