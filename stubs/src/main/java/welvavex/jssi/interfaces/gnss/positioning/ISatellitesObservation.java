// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): number of satellites used.
package welvavex.jssi.interfaces.gnss.positioning;

public interface ISatellitesObservation extends IObservation {
    int getNumberOfSatellites();
}
