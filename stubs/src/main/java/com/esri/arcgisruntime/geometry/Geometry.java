// Stand-in for the map SDK's Geometry: an immutable shape in a spatial reference, held as an esri-geometry-api geometry.
package com.esri.arcgisruntime.geometry;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.MapGeometry;

public abstract class Geometry {
    final com.esri.core.geometry.Geometry core;
    final SpatialReference spatialReference;

    Geometry(com.esri.core.geometry.Geometry core, SpatialReference spatialReference) {
        this.core = core;
        this.spatialReference = spatialReference;
    }

    static Geometry wrap(com.esri.core.geometry.Geometry g, SpatialReference sr) {
        if (g == null) {
            return null;
        }
        switch (g.getType()) {
            case Point: return new Point((com.esri.core.geometry.Point) g, sr);
            case Envelope: return new Envelope((com.esri.core.geometry.Envelope) g, sr);
            case MultiPoint: return new Multipoint((com.esri.core.geometry.MultiPoint) g, sr);
            case Polygon: return new Polygon((com.esri.core.geometry.Polygon) g, sr);
            case Polyline: return new Polyline((com.esri.core.geometry.Polyline) g, sr);
            case Line:
                com.esri.core.geometry.Polyline line = new com.esri.core.geometry.Polyline();
                line.addSegment((com.esri.core.geometry.Segment) g, true);
                return new Polyline(line, sr);
            default: throw new IllegalArgumentException("Unsupported geometry type " + g.getType());
        }
    }

    public boolean isEmpty() {
        return core.isEmpty();
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Envelope getExtent() {
        if (core.isEmpty()) {
            return new Envelope(new com.esri.core.geometry.Envelope(), spatialReference);
        }
        Envelope2D e = new Envelope2D();
        core.queryEnvelope2D(e);
        return new Envelope(e.xmin, e.ymin, e.xmax, e.ymax, spatialReference);
    }

    public abstract GeometryType getGeometryType();

    public String toJson() {
        return com.esri.core.geometry.GeometryEngine.geometryToJson(
                spatialReference == null ? null : spatialReference.toCore(), core);
    }

    public static Geometry fromJson(String json) {
        MapGeometry mg = com.esri.core.geometry.GeometryEngine.jsonToGeometry(json);
        if (mg == null || mg.getGeometry() == null) {
            return null;
        }
        com.esri.core.geometry.SpatialReference sr = mg.getSpatialReference();
        SpatialReference spatialReference = null;
        if (sr != null) {
            spatialReference = sr.getID() > 0 ? SpatialReference.create(sr.getID()) : SpatialReference.create(sr.getText());
        }
        return wrap(mg.getGeometry(), spatialReference);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Geometry && o.getClass() == getClass()
                && core.equals(((Geometry) o).core)
                && java.util.Objects.equals(spatialReference, ((Geometry) o).spatialReference);
    }

    @Override
    public int hashCode() {
        return core.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + toJson();
    }
}
