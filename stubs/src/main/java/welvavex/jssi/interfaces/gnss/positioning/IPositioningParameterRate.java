// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): rate parameter of positioning.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IPositioningParameterRate extends IPositioningParameter {
    void setRate(PositionRate rate);
}
