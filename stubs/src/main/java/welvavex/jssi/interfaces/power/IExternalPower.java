// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): external power.
package welvavex.jssi.interfaces.power;

public interface IExternalPower extends IPowerSource {
    ExternalPowerState getExternalPowerState();
}
