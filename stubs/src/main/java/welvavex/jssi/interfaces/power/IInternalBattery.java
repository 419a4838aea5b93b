// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the receiver's internal battery.
package welvavex.jssi.interfaces.power;

public interface IInternalBattery extends IBattery {
}
