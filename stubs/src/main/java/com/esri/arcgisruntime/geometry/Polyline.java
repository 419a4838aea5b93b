// Stand-in for the map SDK's Polyline geometry.
package com.esri.arcgisruntime.geometry;

public final class Polyline extends Multipart {
    Polyline(com.esri.core.geometry.Polyline core, SpatialReference sr) {
        super(core, sr);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYLINE;
    }
}
