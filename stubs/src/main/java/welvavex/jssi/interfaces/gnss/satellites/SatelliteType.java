// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): satellite systems.
package welvavex.jssi.interfaces.gnss.satellites;

public enum SatelliteType {
    GPS, GLONASS, Galileo, BeiDou, QZSS, SBAS
}
