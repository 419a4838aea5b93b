// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of observation in a position event.
package welvavex.jssi.interfaces.gnss.positioning;

public enum GNSSObservationType {
    Coordinate, Precision, SolutionType, Satellites, DilutionOfPrecision, ExtendedDilutionOfPrecision, GPSTime, Velocity, CorrectionAge, ReferenceSystem, RTKStatus
}
