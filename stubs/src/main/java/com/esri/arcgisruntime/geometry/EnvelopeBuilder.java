// Stand-in for the map SDK's EnvelopeBuilder.
package com.esri.arcgisruntime.geometry;

public class EnvelopeBuilder extends GeometryBuilder {
    private double xMin = Double.NaN;
    private double yMin = Double.NaN;
    private double xMax = Double.NaN;
    private double yMax = Double.NaN;

    public EnvelopeBuilder(SpatialReference spatialReference) {
        super(spatialReference);
    }

    /**
     * The SDK builder also has setters for the other bounds; this stub has only setXMin.
     */
    public void setXMin(double xMin) {
        this.xMin = xMin;
    }

    public void setXY(double xMin, double yMin, double xMax, double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    @Override
    public Envelope toGeometry() {
        if (Double.isNaN(xMin) || Double.isNaN(yMin) || Double.isNaN(xMax) || Double.isNaN(yMax)) {
            return new Envelope(new com.esri.core.geometry.Envelope(), getSpatialReference());
        }
        return new Envelope(xMin, yMin, xMax, yMax, getSpatialReference());
    }
}
