// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of correction source.
package welvavex.jssi.interfaces.gnss.rtk;

public enum CorrectionDataSourceType {
    NTRIP, NTRIPWithVRSPosition, RTXViaIP, RTXViaSatellite, DirectIP
}
