// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a parameter of positioning.
package welvavex.jssi.interfaces.gnss.positioning;

public interface IPositioningParameter {
}
