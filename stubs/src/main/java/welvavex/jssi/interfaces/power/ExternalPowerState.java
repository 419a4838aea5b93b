// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): state of external power.
package welvavex.jssi.interfaces.power;

public enum ExternalPowerState {
    Ok, Critical, Unknown
}
