// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the power source of the receiver.
package welvavex.jssi.interfaces.power;

public interface IPowerSource {
    PowerSourceType getPowerSourceType();
}
