// Stand-in for the map SDK's GeometryBuilder: builds a geometry of one type step by step.
package com.esri.arcgisruntime.geometry;

public abstract class GeometryBuilder {
    private final SpatialReference spatialReference;

    GeometryBuilder(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public static GeometryBuilder create(GeometryType type, SpatialReference spatialReference) {
        switch (type) {
            case ENVELOPE: return new EnvelopeBuilder(spatialReference);
            case POLYLINE: return new PolylineBuilder(spatialReference);
            case POLYGON: return new PolygonBuilder(spatialReference);
            case MULTIPOINT: return new MultipointBuilder(spatialReference);
            default: throw new IllegalArgumentException("No builder for geometry type " + type);
        }
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public abstract Geometry toGeometry();
}
