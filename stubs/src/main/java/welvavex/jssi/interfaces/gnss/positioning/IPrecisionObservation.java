// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): estimated precision in metres.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IPrecisionObservation extends IObservation {
    double getHorizontalPrecision();
    double getVerticalPrecision();
}
