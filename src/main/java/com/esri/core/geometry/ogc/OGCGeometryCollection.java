/*
 * Abstract geometry whose subclasses expose their member geometries by count and by index.
 */
package com.esri.core.geometry.ogc;

public abstract class OGCGeometryCollection extends OGCGeometry {

    public abstract int numGeometries();

    public abstract OGCGeometry geometryN(int index);
}
