// Stand-in for the map SDK's GenerateGeodatabaseParameters: which layers and area to take offline.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class GenerateGeodatabaseParameters {
    /**
     * Layer ids stay package-private here, while the SDK's parameters expose per-layer options
     * publicly through getLayerOptions.
     */
    final List<Long> layerIds = new ArrayList<>();
    private Geometry extent;
    private SpatialReference outSpatialReference;
    private boolean returnAttachments = true;

    public Geometry getExtent() {
        return extent;
    }

    public void setExtent(Geometry extent) {
        this.extent = extent;
    }

    public SpatialReference getOutSpatialReference() {
        return outSpatialReference;
    }

    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        this.outSpatialReference = outSpatialReference;
    }

    public boolean getReturnAttachments() {
        return returnAttachments;
    }

    public void setReturnAttachments(boolean returnAttachments) {
        this.returnAttachments = returnAttachments;
    }
}
