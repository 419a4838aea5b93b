// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a battery power source.
package welvavex.jssi.interfaces.power;

public interface IBattery extends IPowerSource {
    BatteryState getBatteryState();
    BatteryChargingState getBatteryChargingState();
    /** Charge in percent. */
    int getLevel();
}
