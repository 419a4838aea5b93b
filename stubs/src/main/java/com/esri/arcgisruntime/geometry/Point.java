// Stand-in for the map SDK's Point geometry.
package com.esri.arcgisruntime.geometry;

public final class Point extends Geometry {
    Point(com.esri.core.geometry.Point core, SpatialReference sr) {
        super(core, sr);
    }

    public Point(double x, double y) {
        this(x, y, null);
    }

    public Point(double x, double y, SpatialReference spatialReference) {
        super(new com.esri.core.geometry.Point(x, y), spatialReference);
    }

    public Point(double x, double y, double z, SpatialReference spatialReference) {
        super(Double.isNaN(z) ? new com.esri.core.geometry.Point(x, y) : new com.esri.core.geometry.Point(x, y, z),
                spatialReference);
    }

    private com.esri.core.geometry.Point p() {
        return (com.esri.core.geometry.Point) core;
    }

    public double getX() {
        return p().isEmpty() ? Double.NaN : p().getX();
    }

    public double getY() {
        return p().isEmpty() ? Double.NaN : p().getY();
    }

    public double getZ() {
        return p().isEmpty() || !p().hasZ() ? Double.NaN : p().getZ();
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POINT;
    }
}
