// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of positioning parameter.
package welvavex.jssi.interfaces.gnss.positioning;

public enum PositioningParameterType {
    MotionState, PositionRate
}
