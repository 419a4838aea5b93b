// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): position observation (radians, metres).
package welvavex.jssi.interfaces.gnss.positioning;

import welvavex.jssi.interfaces.gnss.Coordinates;

public interface ICoordinateObservation extends IObservation {
    Coordinates getCoordinates();
}
