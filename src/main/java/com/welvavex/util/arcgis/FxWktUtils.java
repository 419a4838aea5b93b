/*
 * Converts geometries between the com.esri.core.geometry model and the
 * com.esri.arcgisruntime.geometry model, in both directions. Each direction has one public convert
 * entry point that checks the input's runtime type and passes it to a private overload for that
 * shape. Spatial references cross over by numeric ID through the two public SpatialReference
 * overloads. Polylines and polygons share helpers: core to runtime splits a flat point list into
 * parts by path index, and runtime to core replays each part as startPath followed by lineTo
 * calls. All methods are static and share no state.
 */
package com.welvavex.util.arcgis;

import com.esri.arcgisruntime.geometry.EnvelopeBuilder;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.ImmutablePartCollection;
import com.esri.arcgisruntime.geometry.ImmutablePointCollection;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.MultipartBuilder;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.MultipointBuilder;
import com.esri.arcgisruntime.geometry.Part;
import com.esri.arcgisruntime.geometry.PolygonBuilder;
import com.esri.arcgisruntime.geometry.PolylineBuilder;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Geometry conversion functions
 */
public class FxWktUtils {

    /**
     * Null input returns null, and a type outside the five handled shapes is logged and also
     * returns null. Each branch converts the spatial reference by ID, so a null reference produces
     * runtime geometries with a null spatial reference.
     */
    public static Geometry convert(com.esri.core.geometry.Geometry oldGeometry,
                                   SpatialReference spatialReference) {
        if (oldGeometry == null) {
            return null;
        }
        if (oldGeometry instanceof Point) {
            return (Geometry)convert((Point)oldGeometry, spatialReference);
        } else if (oldGeometry instanceof com.esri.core.geometry.Envelope) {
            return (Geometry)convert((com.esri.core.geometry.Envelope)oldGeometry, spatialReference);
        } else if (oldGeometry instanceof com.esri.core.geometry.MultiPoint) {
            return (Geometry)convert((com.esri.core.geometry.MultiPoint)oldGeometry, spatialReference);
        } else if (oldGeometry instanceof com.esri.core.geometry.Polyline) {
            return (Geometry)convert((com.esri.core.geometry.Polyline)oldGeometry, spatialReference);
        } else if (oldGeometry instanceof com.esri.core.geometry.Polygon) {
            return (Geometry)convert((com.esri.core.geometry.Polygon)oldGeometry, spatialReference);
        }
        LogUtils.e("Cannot convert geometry with unexpected type: " + oldGeometry.getClass().getName());
        return null;
    }

    /**
     * Maps the five handled runtime geometry types to their core counterparts, and any other
     * constant maps to Unknown. A null argument throws NullPointerException, as switching on a
     * null enum does in Java.
     */
    public static com.esri.core.geometry.Geometry.Type convertGeometryType(GeometryType oldType) {
        switch (oldType) {
            case POINT: return com.esri.core.geometry.Geometry.Type.Point;
            case ENVELOPE: return com.esri.core.geometry.Geometry.Type.Envelope;
            case MULTIPOINT: return com.esri.core.geometry.Geometry.Type.MultiPoint;
            case POLYLINE: return com.esri.core.geometry.Geometry.Type.Polyline;
            case POLYGON: return com.esri.core.geometry.Geometry.Type.Polygon;
            default: return com.esri.core.geometry.Geometry.Type.Unknown;
        }
    }

    /**
     * Keeps X, Y and Z, and converts the core spatial reference by ID on each call.
     */
    private static com.esri.arcgisruntime.geometry.Point convert(Point oldPoint,
                                    SpatialReference spatialReference) {
        if (oldPoint == null) {
            return null;
        }
        return new com.esri.arcgisruntime.geometry.Point(oldPoint.getX(), oldPoint.getY(), oldPoint.getZ(), convert(spatialReference));
    }

    /**
     * Takes a spatial reference that is already a runtime one, so loops over many points can
     * convert it once and reuse it.
     */
    private static com.esri.arcgisruntime.geometry.Point convert(Point oldPoint,
                                    com.esri.arcgisruntime.geometry.SpatialReference spatialReference) {
        if (oldPoint == null) {
            return null;
        }
        return new com.esri.arcgisruntime.geometry.Point(oldPoint.getX(), oldPoint.getY(), oldPoint.getZ(), spatialReference);
    }

    private static com.esri.arcgisruntime.geometry.Polyline convert(Polyline oldPolyline,
                                      SpatialReference spatialReference) {
        if (oldPolyline == null) {
            return null;
        }
        // The builder carries the converted spatial reference, and the shared multipath helper
        // reads it back for every part and point it creates.
        MultipartBuilder newPolylineBuilder = (MultipartBuilder)(Object)PolylineBuilder.create(GeometryType.POLYLINE, convert(spatialReference));
        return (com.esri.arcgisruntime.geometry.Polyline)convert(oldPolyline, newPolylineBuilder);
    }

    private static com.esri.arcgisruntime.geometry.Polygon convert(Polygon oldPolygon,
                                      SpatialReference spatialReference) {
        if (oldPolygon == null) {
            return null;
        }
        MultipartBuilder newPolygonBuilder = (MultipartBuilder)(Object)PolygonBuilder.create(GeometryType.POLYGON, convert(spatialReference));
        return (com.esri.arcgisruntime.geometry.Polygon)convert(oldPolygon, newPolygonBuilder);
    }

    private static com.esri.arcgisruntime.geometry.Envelope convert(com.esri.core.geometry.Envelope oldEnvelope,
                                      SpatialReference spatialReference) {
        if (oldEnvelope == null) {
            return null;
        }
        // The new envelope keeps only the old corner coordinates: no Z is copied.
        EnvelopeBuilder newEnvelopeBuilder = (EnvelopeBuilder)(Object)EnvelopeBuilder.create(GeometryType.ENVELOPE, convert(spatialReference));
        newEnvelopeBuilder.setXMin(oldEnvelope.getXMin());
        newEnvelopeBuilder.setXY(oldEnvelope.getXMin(), oldEnvelope.getYMin(),
                                 oldEnvelope.getXMax(), oldEnvelope.getYMax());
        return newEnvelopeBuilder.toGeometry();
    }

    private static com.esri.arcgisruntime.geometry.Multipoint convert(com.esri.core.geometry.MultiPoint oldMultipoint,
                                      SpatialReference spatialReference) {
        if (oldMultipoint == null) {
            return null;
        }
        // Converted once before the loop and reused for every point.
        com.esri.arcgisruntime.geometry.SpatialReference newSpatialRef = convert(spatialReference);
        MultipointBuilder newMultipointBuilder = (MultipointBuilder)(Object)MultipointBuilder.create(GeometryType.MULTIPOINT, newSpatialRef);
        for (int i = 0; i < oldMultipoint.getPointCount(); i++) {
            com.esri.core.geometry.Point oldPoint = oldMultipoint.getPoint(i);
            newMultipointBuilder.getPoints().add(convert(oldPoint, newSpatialRef));
        }

        return newMultipointBuilder.toGeometry();
    }

    // Splits the points into parts whenever the path index changes
    private static com.esri.arcgisruntime.geometry.Geometry convert(MultiPath oldMultiPath,
                                            MultipartBuilder builder) {

        // Starts at 0 to match the path index of the first point. Points are grouped until the
        // path index changes. For example, path indices 0,0,0,1,1 for five points give one part of
        // three points and one part of two.
        int partIndex = 0;
        int pointCount = oldMultiPath.getPointCount();
        List<com.esri.arcgisruntime.geometry.Point> pointList = new ArrayList<>();
        for (int i = 0; i < pointCount; i++) {
            com.esri.core.geometry.Point oldPoint = oldMultiPath.getPoint(i);
            // Each point takes the spatial reference that the builder was created with, so points
            // and parts match the result geometry.
            com.esri.arcgisruntime.geometry.Point newPoint = convert(oldPoint, builder.getSpatialReference());
            int newPartIndex = oldMultiPath.getPathIndexFromPointIndex(i);
            if (partIndex == newPartIndex) {
                pointList.add(newPoint);
            } else {
                // The size check keeps an empty part from being added when the very first point
                // already belongs to a path other than 0.
                if (pointList.size() > 0) {
                    Part newPart = new Part(builder.getSpatialReference());
                    newPart.addPoints(pointList);
                    builder.addPart(newPart);
                }
                // The list is reset so that it can collect the next path's points, starting with
                // the point that triggered the change.
                pointList.clear();
                partIndex = newPartIndex;
                pointList.add(newPoint);
            }
        }
        // The last path never sees an index change, so it is flushed here; without this the final
        // part would be lost. A multipath with no points adds no parts.
        if (pointList.size() > 0) {
            Part newPart = new Part(builder.getSpatialReference());
            newPart.addPoints(pointList);
            builder.addPart(newPart);
        }
        return builder.toGeometry();
    }

    /**
     * Builds a runtime reference from the core reference's numeric ID; null stays null.
     */
    public static com.esri.arcgisruntime.geometry.SpatialReference convert(SpatialReference spatialReference) {
        if (spatialReference != null) {
            return com.esri.arcgisruntime.geometry.SpatialReference.create(spatialReference.getID());
        }
        return null;
    }

    /**
     * The reverse dispatch. Results are built with core constructors that take no spatial
     * reference, so callers that need it must convert it separately with the SpatialReference
     * overload.
     */
    public static com.esri.core.geometry.Geometry convert(Geometry oldGeometry) {
        if (oldGeometry == null) {
            return null;
        }
        if (oldGeometry instanceof com.esri.arcgisruntime.geometry.Point) {
            return convert((com.esri.arcgisruntime.geometry.Point)oldGeometry);
        } else if (oldGeometry instanceof com.esri.arcgisruntime.geometry.Envelope) {
            return convert((com.esri.arcgisruntime.geometry.Envelope)oldGeometry);
        } else if (oldGeometry instanceof Multipoint) {
            return convert((Multipoint)oldGeometry);
        } else if (oldGeometry instanceof com.esri.arcgisruntime.geometry.Polyline) {
            return convert((com.esri.arcgisruntime.geometry.Polyline)oldGeometry);
        } else if (oldGeometry instanceof com.esri.arcgisruntime.geometry.Polygon) {
            return convert((com.esri.arcgisruntime.geometry.Polygon)oldGeometry);
        }
        LogUtils.e("Cannot convert geometry with unexpected type: " + oldGeometry.getClass().getName());
        return null;
    }

    /**
     * Copies X, Y and Z. There is no null check, so callers pass only non-null points.
     */
    private static com.esri.core.geometry.Point convert(com.esri.arcgisruntime.geometry.Point oldGeometry) {
        return new com.esri.core.geometry.Point(oldGeometry.getX(), oldGeometry.getY(), oldGeometry.getZ());
    }

    /**
     * Copies only the four corner values and drops any Z.
     */
    private static com.esri.core.geometry.Envelope convert(com.esri.arcgisruntime.geometry.Envelope oldGeometry) {
        return new com.esri.core.geometry.Envelope(oldGeometry.getXMin(), oldGeometry.getYMin(), oldGeometry.getXMax(), oldGeometry.getYMax());
    }

    private static com.esri.core.geometry.MultiPoint convert(Multipoint oldGeometry) {
        com.esri.core.geometry.MultiPoint multiPoint = new com.esri.core.geometry.MultiPoint();
        ImmutablePointCollection points = oldGeometry.getPoints();
        // The size is read as a long and the loop index is an int, so the loop compares them with
        // widening.
        long count = points.size();
        for (int i = 0; i < count; i++) {
            com.esri.arcgisruntime.geometry.Point p = points.get(i);
            multiPoint.add(new com.esri.core.geometry.Point(p.getX(), p.getY(), p.getZ()));
        }
        return multiPoint;
    }

    private static com.esri.core.geometry.Polyline convert(com.esri.arcgisruntime.geometry.Polyline oldGeometry) {
        // Starts from an empty core Polyline that the shared helper fills path by path.
        return convert(oldGeometry, new Polyline());
    }

    /**
     * Starts from an empty core Polygon, so each runtime part becomes one path of the result.
     */
    public static com.esri.core.geometry.Polygon convert(com.esri.arcgisruntime.geometry.Polygon oldGeometry) {
        return convert(oldGeometry, new Polygon());
    }

    /**
     * Walks the parts in order and, for each one, advances the point iterator exactly
     * getPointCount times. The first point of a part calls startPath and the rest call lineTo. For
     * example, a part with points a, b, c becomes startPath(a), lineTo(b), lineTo(c). A part with
     * no points adds no path.
     */
    private static <T extends MultiPath> T convert(Multipart oldGeometry, T newGeometry) {
        ImmutablePartCollection parts = oldGeometry.getParts();
        for (ImmutablePart part : parts) {
            Iterable<com.esri.arcgisruntime.geometry.Point> points = part.getPoints();
            Iterator<com.esri.arcgisruntime.geometry.Point> itPoints = points.iterator();
            long pointCount = part.getPointCount();
            for (int i = 0; i < pointCount; i++) {
                com.esri.arcgisruntime.geometry.Point p = itPoints.next();
                Point newPoint = convert(p);
                if (i == 0) {
                    newGeometry.startPath(newPoint);
                } else {
                    newGeometry.lineTo(newPoint);
                }
            }
        }
        return newGeometry;
    }

    /**
     * Rebuilds a core reference from the runtime WKID; null stays null.
     */
    public static SpatialReference convert(com.esri.arcgisruntime.geometry.SpatialReference esriSpatialReference) {
        if (esriSpatialReference != null) {
            return SpatialReference.create(esriSpatialReference.getWkid());
        }
        return null;
    }
}
