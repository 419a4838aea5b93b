// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): motion state parameter of positioning.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IPositioningParameterMotionState extends IPositioningParameter {
    void setState(MotionState state);
}
