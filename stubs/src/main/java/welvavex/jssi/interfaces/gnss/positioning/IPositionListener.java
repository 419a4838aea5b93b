// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for position events.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IPositionListener {
    void onPosition(PositioningObservationEvent event);
}
