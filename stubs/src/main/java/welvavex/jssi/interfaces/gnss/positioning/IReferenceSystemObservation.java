// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): reference system of the coordinates.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IReferenceSystemObservation extends IObservation {
    double getEpoch();
    Object getTectonicPlate();
    Object getReferenceFrame();
}
