// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for power source changes.
package welvavex.jssi.interfaces.power;

public interface IPowerSourceChangedListener {
    void onPowerSourceChanged(PowerSourceChangedEvent event);
}
