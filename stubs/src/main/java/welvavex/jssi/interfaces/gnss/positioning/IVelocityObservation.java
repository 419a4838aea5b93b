// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): velocity (heading in radians, speeds in m/s).
package welvavex.jssi.interfaces.gnss.positioning;

public interface IVelocityObservation extends IObservation {
    double getHeading();
    double getHorizontal();
    double getVertical();
}
