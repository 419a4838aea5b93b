// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the radio's battery.
package welvavex.jssi.interfaces.power;

public interface IRadioBattery extends IBattery {
}
