// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): one observation of a position event.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IObservation {
}
