// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): state of a battery.
package welvavex.jssi.interfaces.power;

public enum BatteryState {
    Ok, Low, Critical, Unknown
}
