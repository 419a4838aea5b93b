// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of satellite mask parameter.
package welvavex.jssi.interfaces.gnss.satellites;

public enum SatelliteMaskParameterType {
    TrackSBAS
}
