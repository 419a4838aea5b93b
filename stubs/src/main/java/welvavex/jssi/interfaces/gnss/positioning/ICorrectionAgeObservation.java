// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): age of the corrections in use.
package welvavex.jssi.interfaces.gnss.positioning;

public interface ICorrectionAgeObservation extends IObservation {
    TimeSpan getAge();
}
