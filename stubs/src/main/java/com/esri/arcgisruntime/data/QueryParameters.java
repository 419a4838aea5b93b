// Stand-in for the map SDK's QueryParameters: what a feature query selects and how it returns it.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class QueryParameters {
    /**
     * Only three relationships exist here, while the SDK's enum also has others such as TOUCHES,
     * OVERLAPS, DISJOINT and CROSSES, so queries that need those cannot be expressed against this
     * stub.
     */
    public enum SpatialRelationship { INTERSECTS, CONTAINS, WITHIN }

    private final List<Long> objectIds = new ArrayList<>();
    private String whereClause;
    private SpatialReference outSpatialReference;
    private Geometry geometry;
    private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
    private boolean returnGeometry = true;
    private int maxFeatures;

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public SpatialReference getOutSpatialReference() {
        return outSpatialReference;
    }

    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        this.outSpatialReference = outSpatialReference;
    }

    public List<Long> getObjectIds() {
        return objectIds;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public SpatialRelationship getSpatialRelationship() {
        return spatialRelationship;
    }

    public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
        this.spatialRelationship = spatialRelationship;
    }

    public boolean isReturnGeometry() {
        return returnGeometry;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }

    public int getMaxFeatures() {
        return maxFeatures;
    }

    public void setMaxFeatures(int maxFeatures) {
        this.maxFeatures = maxFeatures;
    }
}
