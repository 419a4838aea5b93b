// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): whether the receiver is expected to move.
package welvavex.jssi.interfaces.gnss.positioning;

public enum MotionState {
    Static, Kinematic
}
