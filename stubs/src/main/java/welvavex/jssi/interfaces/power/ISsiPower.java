// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the power interface of a sensor.
package welvavex.jssi.interfaces.power;

import welvavex.jssi.interfaces.AsyncCallback;

public interface ISsiPower {
    void addCurrentPowerSourceChangedListener(IPowerSourceChangedListener listener);
    void beginGetCurrentPowerSource(AsyncCallback<IPowerSource> callback);
}
