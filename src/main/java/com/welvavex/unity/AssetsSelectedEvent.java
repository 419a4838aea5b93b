/*
 * Event carrying selected asset summaries, in the insertion order of their keys, together with a
 * map state. Drawing points are not part of the constructor and are attached afterwards through a
 * setter.
 */
package com.welvavex.unity;

import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.unity.data.MapState;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.util.AbstractEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AssetsSelectedEvent extends AbstractEvent {

    private LinkedHashMap<String, AssetSummary> assetSummaries;
    private MapState mapState;
    /**
     * Null until setDrawingPoints is called.
     */
    private ArrayList<? extends BasePositionMetaData> drawingPoints;

    public List<? extends BasePositionMetaData> getDrawingPoints() {
        return drawingPoints;
    }

    public void setDrawingPoints(List<? extends BasePositionMetaData> drawingPoints) {
        // The cast requires an ArrayList; any other List implementation throws ClassCastException
        // here.
        this.drawingPoints = (ArrayList<? extends BasePositionMetaData>) drawingPoints;
    }

    public AssetsSelectedEvent(LinkedHashMap<String, AssetSummary> assetSummaries, MapState mapState) {
        this.assetSummaries = assetSummaries;
        this.mapState = mapState;
    }

    public LinkedHashMap<String, AssetSummary> getAssetSummaries() {
        return assetSummaries;
    }

    public MapState getMapState() {
        return mapState;
    }
}
