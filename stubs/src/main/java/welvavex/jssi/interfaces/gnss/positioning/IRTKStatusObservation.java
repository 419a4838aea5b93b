// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): why RTK corrections are not applied.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IRTKStatusObservation extends IObservation {
    RTKErrorStatus getRtkErrorStatus();
}
