// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of correction link.
package welvavex.jssi.interfaces.gnss.rtk;

public enum LinkParameterType {
    ControllerInternet, RTXSatellite
}
