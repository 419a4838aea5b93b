// Stand-in for the map SDK's Envelope geometry (an axis-aligned rectangle).
package com.esri.arcgisruntime.geometry;

public final class Envelope extends Geometry {
    Envelope(com.esri.core.geometry.Envelope core, SpatialReference sr) {
        super(core, sr);
    }

    public Envelope(double xMin, double yMin, double xMax, double yMax, SpatialReference spatialReference) {
        super(new com.esri.core.geometry.Envelope(Math.min(xMin, xMax), Math.min(yMin, yMax),
                Math.max(xMin, xMax), Math.max(yMin, yMax)), spatialReference);
    }

    public Envelope(Point min, Point max) {
        this(min.getX(), min.getY(), max.getX(), max.getY(), min.getSpatialReference());
    }

    private com.esri.core.geometry.Envelope e() {
        return (com.esri.core.geometry.Envelope) core;
    }

    public double getXMin() {
        return e().getXMin();
    }

    public double getYMin() {
        return e().getYMin();
    }

    public double getXMax() {
        return e().getXMax();
    }

    public double getYMax() {
        return e().getYMax();
    }

    public double getWidth() {
        return e().getWidth();
    }

    public double getHeight() {
        return e().getHeight();
    }

    public Point getCenter() {
        return new Point(e().getCenterX(), e().getCenterY(), spatialReference);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.ENVELOPE;
    }
}
