// Stand-in for the map SDK's Polygon geometry.
package com.esri.arcgisruntime.geometry;

public final class Polygon extends Multipart {
    Polygon(com.esri.core.geometry.Polygon core, SpatialReference sr) {
        super(core, sr);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYGON;
    }
}
