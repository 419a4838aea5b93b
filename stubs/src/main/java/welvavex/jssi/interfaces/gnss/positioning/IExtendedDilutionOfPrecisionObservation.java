// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): extended dilution of precision.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IExtendedDilutionOfPrecisionObservation extends IObservation {
    double getHdop();
    double getPdop();
    double getVdop();
}
