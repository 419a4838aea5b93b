// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the satellites interface of a sensor.
package welvavex.jssi.interfaces.gnss.satellites;

import java.util.List;
import welvavex.jssi.interfaces.AsyncCallback;

public interface ISsiSatellites {
    void addSatelliteUpdateListener(ISatelliteUpdateListener listener);
    /** Starts the satellite updates; throws IllegalStateException when the sensor is not connected. */
    void startSatelliteStreaming();
    void beginStartSatelliteStreaming(AsyncCallback<Void> callback);
    List<SatelliteMaskParameterType> listSupportedSatelliteMaskParameterTypes();
    SatelliteMask getSatelliteMask();
    ISatelliteMaskParameter createSatelliteMaskParameter(SatelliteMaskParameterType type);
    void beginSetSatelliteMask(SatelliteMask mask, AsyncCallback<Void> callback);
}
