// Stand-in for the map SDK's GeometryEngine: geometry operations handed on to esri-geometry-api, projection to proj4j.
package com.esri.arcgisruntime.geometry;

import com.esri.arcgisruntime.internal.Projection;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiVertexGeometry;
import com.esri.core.geometry.Point2D;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

public final class GeometryEngine {
    private static final double WEB_MERCATOR_WIDTH = 2 * 20037508.342789244;

    private GeometryEngine() {
    }

    public static Geometry project(Geometry geometry, SpatialReference spatialReference) {
        return project(geometry, spatialReference, null);
    }

    public static Geometry project(Geometry geometry, SpatialReference spatialReference,
                                   GeographicTransformation transformation) {
        if (geometry == null || spatialReference == null) {
            return null;
        }
        if (geometry.spatialReference == null) {
            return Geometry.wrap(geometry.core.copy(), spatialReference);
        }
        if (transformation == null && geometry.spatialReference.equals(spatialReference)) {
            return geometry;
        }
        double[] fromTowgs84 = null;
        double[] toTowgs84 = null;
        if (transformation != null) {
            for (GeographicTransformationStep step : transformation.getSteps()) {
                if (step.towgs84 != null) {
                    if (step.inverse) {
                        toTowgs84 = step.towgs84;
                    } else {
                        fromTowgs84 = step.towgs84;
                    }
                }
            }
        }
        return Geometry.wrap(Projection.transform(geometry.core, geometry.spatialReference, spatialReference,
                fromTowgs84, toTowgs84), spatialReference);
    }

    private static Geometry inSameReference(Geometry reference, Geometry other) {
        return reference.spatialReference == null ? other : project(other, reference.spatialReference);
    }

    private static com.esri.core.geometry.SpatialReference sr(Geometry g) {
        return g.spatialReference == null ? null : g.spatialReference.toCore();
    }

    /** DE-9IM relation test, e.g. "T*****FF*" for contains. */
    public static boolean relate(Geometry geometry1, Geometry geometry2, String relation) {
        return com.esri.core.geometry.GeometryEngine.relate(geometry1.core, inSameReference(geometry1, geometry2).core,
                sr(geometry1), relation);
    }

    public static boolean contains(Geometry container, Geometry within) {
        return com.esri.core.geometry.GeometryEngine.contains(container.core, inSameReference(container, within).core,
                sr(container));
    }

    public static boolean intersects(Geometry geometry1, Geometry geometry2) {
        return !com.esri.core.geometry.GeometryEngine.disjoint(geometry1.core, inSameReference(geometry1, geometry2).core,
                sr(geometry1));
    }

    public static Polygon buffer(Geometry geometry, double distance) {
        return new Polygon(com.esri.core.geometry.GeometryEngine.buffer(geometry.core, sr(geometry), distance),
                geometry.spatialReference);
    }

    public static Geometry union(Geometry geometry1, Geometry geometry2) {
        com.esri.core.geometry.Geometry[] both = {geometry1.core, inSameReference(geometry1, geometry2).core};
        return Geometry.wrap(com.esri.core.geometry.GeometryEngine.union(both, sr(geometry1)), geometry1.spatialReference);
    }

    /** Shifts a geometry by whole world widths so that its centre lies within the world's x range. */
    public static Geometry normalizeCentralMeridian(Geometry geometry) {
        SpatialReference sr = geometry.spatialReference;
        if (sr == null || geometry.isEmpty()) {
            return geometry;
        }
        double width;
        if (sr.isGeographic()) {
            width = 360.0;
        } else if (Projection.latestWkid(sr.getWkid()) == 3857) {
            width = WEB_MERCATOR_WIDTH;
        } else {
            return geometry;
        }
        double centre = geometry.getExtent().getCenter().getX();
        double shift = -Math.floor((centre + width / 2) / width) * width;
        if (shift == 0) {
            return geometry;
        }
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            return new Point(p.getX() + shift, p.getY(), p.getZ(), sr);
        }
        // Envelopes stay envelopes here, and every geometry is shifted whole, never cut at the
        // antimeridian; the SDK folds geometry into the 360-degree range and returns a non-empty
        // envelope as a polygon.
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            return new Envelope(e.getXMin() + shift, e.getYMin(), e.getXMax() + shift, e.getYMax(), sr);
        }
        MultiVertexGeometry copy = (MultiVertexGeometry) geometry.core.copy();
        for (int i = 0; i < copy.getPointCount(); i++) {
            Point2D xy = copy.getXY(i);
            copy.setXY(i, new Point2D(xy.x + shift, xy.y));
        }
        return Geometry.wrap(copy, sr);
    }

    private static Geometry toWgs84(Geometry geometry) {
        return geometry.spatialReference == null ? geometry : project(geometry, SpatialReferences.getWgs84());
    }

    public static GeodeticDistanceResult distanceGeodetic(Point point1, Point point2, LinearUnit distanceUnit,
                                                          AngularUnit azimuthUnit, GeodeticCurveType curveType) {
        Point a = (Point) toWgs84(point1);
        Point b = (Point) toWgs84(point2);
        double metres = com.esri.core.geometry.GeometryEngine.geodesicDistanceOnWGS84(
                (com.esri.core.geometry.Point) a.core, (com.esri.core.geometry.Point) b.core);
        // azimuthUnit and curveType are ignored, and the result holds only the distance in
        // distanceUnit, whereas the SDK's result also gives both azimuths in azimuthUnit.
        return new GeodeticDistanceResult(metres / distanceUnit.metres(), distanceUnit);
    }

    public static double lengthGeodetic(Geometry geometry, LinearUnit lengthUnit, GeodeticCurveType curveType) {
        Geometry g = toWgs84(geometry);
        if (!(g.core instanceof MultiPath)) {
            return 0;
        }
        MultiPath path = (MultiPath) g.core;
        double metres = 0;
        for (int i = 0; i < path.getPathCount(); i++) {
            int start = path.getPathStart(i);
            int end = path.getPathEnd(i);
            for (int j = start + 1; j < end; j++) {
                metres += com.esri.core.geometry.GeometryEngine.geodesicDistanceOnWGS84(path.getPoint(j - 1), path.getPoint(j));
            }
            if (path.isClosedPath(i) && end - start > 1) {
                metres += com.esri.core.geometry.GeometryEngine.geodesicDistanceOnWGS84(path.getPoint(end - 1), path.getPoint(start));
            }
        }
        return metres / lengthUnit.metres();
    }

    /** Area on the ellipsoid: measured in a local equal-area projection centred on the geometry. */
    public static double areaGeodetic(Geometry geometry, AreaUnit areaUnit, GeodeticCurveType curveType) {
        Geometry g = toWgs84(geometry);
        com.esri.core.geometry.Geometry core = g.core;
        if (core instanceof com.esri.core.geometry.Envelope) {
            com.esri.core.geometry.Polygon polygon = new com.esri.core.geometry.Polygon();
            polygon.addEnvelope((com.esri.core.geometry.Envelope) core, false);
            core = polygon;
        }
        if (!(core instanceof com.esri.core.geometry.Polygon) || core.isEmpty()) {
            return 0;
        }
        Point centre = g.getExtent().getCenter();
        CoordinateTransform ct = Projection.transform(
                Projection.crs(SpatialReferences.getWgs84(), null), Projection.equalArea(centre.getX(), centre.getY()));
        MultiVertexGeometry copy = (MultiVertexGeometry) core.copy();
        ProjCoordinate in = new ProjCoordinate();
        ProjCoordinate out = new ProjCoordinate();
        for (int i = 0; i < copy.getPointCount(); i++) {
            Point2D xy = copy.getXY(i);
            in.x = xy.x;
            in.y = xy.y;
            ct.transform(in, out);
            copy.setXY(i, new Point2D(out.x, out.y));
        }
        return Math.abs(((com.esri.core.geometry.Geometry) copy).calculateArea2D()) / areaUnit.squareMetres();
    }
}
