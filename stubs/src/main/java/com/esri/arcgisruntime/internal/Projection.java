// Stand-in helper for the map SDK: coordinate system definitions and projection, handed on to proj4j.
package com.esri.arcgisruntime.internal;

import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiVertexGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Point2D;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.datum.Ellipsoid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Projection {
    private static final CRSFactory FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();
    private static final Map<String, CoordinateReferenceSystem> CACHE = new ConcurrentHashMap<>();
    private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\[\\s*\"(?:EPSG|ESRI)\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]");
    private static Properties wkts;

    private Projection() {
    }

    /** Maps the older Web Mercator WKIDs onto the current one. */
    public static int latestWkid(int wkid) {
        return wkid == 102100 || wkid == 102113 || wkid == 900913 || wkid == 3785 ? 3857 : wkid;
    }

    public static synchronized String wktOf(int wkid) {
        if (wkts == null) {
            wkts = new Properties();
            try (InputStream in = CRSFactory.class.getResourceAsStream("/proj4/wkt/epsg.properties")) {
                if (in != null) {
                    wkts.load(in);
                }
            } catch (IOException e) {
                // no definitions: well-known text stays unknown
            }
        }
        return wkts.getProperty(String.valueOf(latestWkid(wkid)));
    }

    /** The WKID of the outermost AUTHORITY of a well-known text, 0 when it names none. */
    public static int wkidOf(String wkt) {
        Matcher m = AUTHORITY.matcher(wkt);
        int wkid = 0;
        while (m.find()) {
            wkid = Integer.parseInt(m.group(1));
        }
        return wkid;
    }

    public static boolean isGeographic(SpatialReference sr) {
        String wkt = sr.getWKText();
        if (wkt != null) {
            String head = wkt.trim().toUpperCase();
            if (head.startsWith("GEOGCS") || head.startsWith("GEOGCRS")) {
                return true;
            }
            if (head.startsWith("PROJCS") || head.startsWith("PROJCRS")) {
                return false;
            }
        }
        return Boolean.TRUE.equals(crs(sr, null).isGeographic());
    }

    public static double metresPerUnit(SpatialReference sr) {
        return 1.0 / crs(sr, null).getProjection().getFromMetres();
    }

    public static CoordinateReferenceSystem crs(SpatialReference sr, double[] towgs84) {
        int wkid = sr.getWkid() > 0 ? latestWkid(sr.getWkid()) : latestWkid(wkidOf(String.valueOf(sr.getWKText())));
        // Unlike the SDK, which can project with a spatial reference given only as custom
        // well-known text, this stub needs a WKID, set directly or found in an AUTHORITY clause,
        // that proj4j knows as an EPSG or ESRI code; well-known text without one throws
        // IllegalArgumentException here.
        if (wkid <= 0) {
            throw new IllegalArgumentException("No coordinate system definition for " + sr);
        }
        String key = wkid + (towgs84 == null ? "" : Arrays.toString(towgs84));
        return CACHE.computeIfAbsent(key, k -> {
            CoordinateReferenceSystem base;
            try {
                base = FACTORY.createFromName("EPSG:" + wkid);
            } catch (RuntimeException e) {
                base = FACTORY.createFromName("ESRI:" + wkid);
            }
            if (towgs84 == null) {
                return base;
            }
            Ellipsoid ellipsoid = base.getDatum().getEllipsoid();
            String params = Arrays.stream(base.getParameters())
                    .map(p -> p.startsWith("+") ? p : "+" + p)
                    .filter(p -> !p.startsWith("+towgs84=") && !p.startsWith("+datum=") && !p.startsWith("+nadgrids=")
                            && !p.startsWith("+ellps=") && !p.startsWith("+a=") && !p.startsWith("+b=") && !p.startsWith("+rf="))
                    .collect(Collectors.joining(" "));
            params += " +a=" + ellipsoid.getA() + " +b=" + ellipsoid.getB() + " +towgs84="
                    + Arrays.stream(towgs84).mapToObj(Double::toString).collect(Collectors.joining(","));
            return FACTORY.createFromParameters(null, params);
        });
    }

    /** Projects every vertex of a geometry; an envelope becomes the extent of its projected outline. */
    public static Geometry transform(Geometry g, SpatialReference from, SpatialReference to,
                                     double[] fromTowgs84, double[] toTowgs84) {
        CoordinateTransform ct = TRANSFORMS.createTransform(crs(from, fromTowgs84), crs(to, toTowgs84));
        ProjCoordinate in = new ProjCoordinate();
        ProjCoordinate out = new ProjCoordinate();
        if (g.isEmpty()) {
            return g.copy();
        }
        if (g instanceof Point) {
            Point p = (Point) g;
            in.x = p.getX();
            in.y = p.getY();
            ct.transform(in, out);
            return p.hasZ() ? new Point(out.x, out.y, p.getZ()) : new Point(out.x, out.y);
        }
        if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            Envelope result = new Envelope();
            int steps = 16;
            for (int i = 0; i <= steps; i++) {
                double fx = e.getXMin() + e.getWidth() * i / steps;
                double fy = e.getYMin() + e.getHeight() * i / steps;
                double[][] edge = {{fx, e.getYMin()}, {fx, e.getYMax()}, {e.getXMin(), fy}, {e.getXMax(), fy}};
                for (double[] xy : edge) {
                    in.x = xy[0];
                    in.y = xy[1];
                    ct.transform(in, out);
                    result.merge(new Point(out.x, out.y));
                }
            }
            return result;
        }
        MultiVertexGeometry copy = (MultiVertexGeometry) g.copy();
        for (int i = 0; i < copy.getPointCount(); i++) {
            Point2D xy = copy.getXY(i);
            in.x = xy.x;
            in.y = xy.y;
            ct.transform(in, out);
            copy.setXY(i, new Point2D(out.x, out.y));
        }
        return copy;
    }

    /** A local equal-area system centred on a point (degrees, WGS 84), for measuring areas. */
    public static CoordinateReferenceSystem equalArea(double lon, double lat) {
        return FACTORY.createFromParameters(null,
                "+proj=laea +lat_0=" + lat + " +lon_0=" + lon + " +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs");
    }

    public static CoordinateTransform transform(CoordinateReferenceSystem from, CoordinateReferenceSystem to) {
        return TRANSFORMS.createTransform(from, to);
    }
}
