// Stand-in for the map SDK's PolylineBuilder.
package com.esri.arcgisruntime.geometry;

public class PolylineBuilder extends MultipartBuilder {
    public PolylineBuilder(SpatialReference spatialReference) {
        super(spatialReference);
    }

    @Override
    public Polyline toGeometry() {
        return new Polyline(Multipart.build(new com.esri.core.geometry.Polyline(), parts), getSpatialReference());
    }
}
