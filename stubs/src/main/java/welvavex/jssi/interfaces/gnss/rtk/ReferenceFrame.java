// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): reference frames.
package welvavex.jssi.interfaces.gnss.rtk;

public enum ReferenceFrame {
    ITRF2008
}
