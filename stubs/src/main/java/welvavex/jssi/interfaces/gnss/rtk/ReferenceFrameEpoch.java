// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): epochs of a reference frame.
package welvavex.jssi.interfaces.gnss.rtk;

public enum ReferenceFrameEpoch {
    Reference
}
