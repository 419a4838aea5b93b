// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): solution type of a fix.
package welvavex.jssi.interfaces.gnss.positioning;

public enum SolutionType {
    Autonomous, RTKFloat, RTKFixed, HDRTK, Differential, RTX, XFill, SBAS, XFillRTX, RTXCode
}
