// Stand-in for the map SDK's Multipoint geometry.
package com.esri.arcgisruntime.geometry;

import com.esri.core.geometry.MultiPoint;

import java.util.ArrayList;
import java.util.List;

public final class Multipoint extends Geometry {
    Multipoint(MultiPoint core, SpatialReference sr) {
        super(core, sr);
    }

    public ImmutablePointCollection getPoints() {
        MultiPoint mp = (MultiPoint) core;
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < mp.getPointCount(); i++) {
            points.add(new Point(mp.getPoint(i), spatialReference));
        }
        return new ImmutablePointCollection(points);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.MULTIPOINT;
    }
}
