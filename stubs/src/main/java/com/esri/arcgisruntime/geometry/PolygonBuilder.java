// Stand-in for the map SDK's PolygonBuilder.
package com.esri.arcgisruntime.geometry;

public class PolygonBuilder extends MultipartBuilder {
    public PolygonBuilder(SpatialReference spatialReference) {
        super(spatialReference);
    }

    @Override
    public Polygon toGeometry() {
        return new Polygon(Multipart.build(new com.esri.core.geometry.Polygon(), parts), getSpatialReference());
    }
}
