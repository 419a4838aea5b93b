// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): one parameter of the satellite mask.
package welvavex.jssi.interfaces.gnss.satellites;

public interface ISatelliteMaskParameter {
    SatelliteMaskParameterType getType();
}
