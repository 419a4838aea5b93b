// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of power source.
package welvavex.jssi.interfaces.power;

public enum PowerSourceType {
    InternalBattery, RadioBattery, ExternalPower
}
