// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the positioning interface of a sensor.
package welvavex.jssi.interfaces.gnss.positioning;

import welvavex.jssi.interfaces.AsyncCallback;

public interface ISsiPositioning {
    IPositioningParameter createPositioningParameter(PositioningParameterType type);
    void addPositionListener(IPositionListener listener);
    void beginStartPositioning(PositioningSettings settings, AsyncCallback<Void> callback);
}
