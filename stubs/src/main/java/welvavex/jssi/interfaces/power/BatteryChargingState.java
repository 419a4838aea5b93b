// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): charging state of a battery.
package welvavex.jssi.interfaces.power;

public enum BatteryChargingState {
    Charging, NotCharging, NotSupported
}
