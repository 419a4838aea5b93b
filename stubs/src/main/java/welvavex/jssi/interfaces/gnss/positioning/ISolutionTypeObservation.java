// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): solution type of the fix.
package welvavex.jssi.interfaces.gnss.positioning;

public interface ISolutionTypeObservation extends IObservation {
    SolutionType getSolutionType();
}
