/*
 * Holds the extra data attached to an isolation trace: the isolation point geometry, the valves
 * the trace skipped, named geometries keyed by string, and a map service id. The object is
 * Serializable, so it can be stored or passed as one value. The setters for the map service id and
 * the geometry map return this, so those two can be chained; the other two setters return nothing.
 */
package com.welvavex.unity.model.work;

import com.welvavex.unity.data.MapGeometry;

import java.io.Serializable;
import java.util.HashMap;

public class IsolationTraceExtras implements Serializable {
    private static final long serialVersionUID = 4930165646000438553L;
    private MapGeometry isolationPoint;
    private MapGeometry[] skippedValves;
    private HashMap<String, MapGeometry> gpServiceGeometries;
    private Long mapServiceId;

    public IsolationTraceExtras() {

    }

    public MapGeometry getIsolationPoint() {
        return isolationPoint;
    }

    public void setIsolationPoint(MapGeometry isolationPoint) {
        this.isolationPoint = isolationPoint;
    }

    public MapGeometry[] getSkippedValves() {
        return skippedValves;
    }

    public void setSkippedValves(MapGeometry[] skippedValves) {
        this.skippedValves = skippedValves;
    }

    public Long getMapServiceId() {
        return mapServiceId;
    }

    public IsolationTraceExtras setMapServiceId(Long mapServiceId) {
        this.mapServiceId = mapServiceId;
        return this;
    }

    public HashMap<String, MapGeometry> getGpServiceGeometries() {
        return gpServiceGeometries;
    }

    public IsolationTraceExtras setGpServiceGeometries(HashMap<String, MapGeometry> gpServiceGeometries) {
        this.gpServiceGeometries = gpServiceGeometries;
        return this;
    }

}
