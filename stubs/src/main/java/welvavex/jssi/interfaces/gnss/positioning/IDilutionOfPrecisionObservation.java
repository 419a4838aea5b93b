// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): dilution of precision.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IDilutionOfPrecisionObservation extends IObservation {
    double getHdop();
    double getPdop();
    double getVdop();
}
