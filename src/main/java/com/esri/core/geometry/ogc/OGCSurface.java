/*
 * Abstract single surface whose subclasses must give their boundary as a multi-curve, with area
 * taken from the wrapped geometry.
 */
package com.esri.core.geometry.ogc;

public abstract class OGCSurface extends OGCGeometry {

    /**
     * Narrows the inherited return type, so a surface boundary is always a multi-curve.
     */
    @Override
    public abstract OGCMultiCurve boundary();

    public double area() {
        return this.getEsriGeometry().calculateArea2D();
    }

    public OGCPoint centroid() {
        throw new UnsupportedOperationException();
    }

    public OGCPoint pointOnSurface() {
        throw new UnsupportedOperationException();
    }
}
