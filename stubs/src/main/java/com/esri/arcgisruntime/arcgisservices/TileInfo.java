// Stand-in for the map SDK's TileInfo: the levels of detail and spatial reference of a tiling scheme.
package com.esri.arcgisruntime.arcgisservices;

import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.Collections;
import java.util.List;

public final class TileInfo {
    private final List<LevelOfDetail> levelsOfDetail;
    private final SpatialReference spatialReference;

    public TileInfo(List<LevelOfDetail> levelsOfDetail, SpatialReference spatialReference) {
        this.levelsOfDetail = Collections.unmodifiableList(levelsOfDetail);
        this.spatialReference = spatialReference;
    }

    public List<LevelOfDetail> getLevelsOfDetail() {
        return levelsOfDetail;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }
}
