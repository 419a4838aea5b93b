// Stand-in for the map SDK's Multipart: the common base of Polygon and Polyline (parts of points).
package com.esri.arcgisruntime.geometry;

import com.esri.core.geometry.MultiPath;

import java.util.ArrayList;
import java.util.List;

public abstract class Multipart extends Geometry {
    Multipart(MultiPath core, SpatialReference sr) {
        super(core, sr);
    }

    public ImmutablePartCollection getParts() {
        MultiPath path = (MultiPath) core;
        List<ImmutablePart> parts = new ArrayList<>();
        for (int i = 0; i < path.getPathCount(); i++) {
            List<Point> points = new ArrayList<>();
            for (int j = path.getPathStart(i); j < path.getPathEnd(i); j++) {
                points.add(new Point(path.getPoint(j), spatialReference));
            }
            parts.add(new ImmutablePart(points));
        }
        return new ImmutablePartCollection(parts);
    }

    static <T extends MultiPath> T build(T target, List<? extends List<Point>> parts) {
        for (List<Point> part : parts) {
            for (int i = 0; i < part.size(); i++) {
                Point p = part.get(i);
                com.esri.core.geometry.Point c = (com.esri.core.geometry.Point) p.core;
                if (i == 0) {
                    target.startPath(c);
                } else {
                    target.lineTo(c);
                }
            }
        }
        return target;
    }
}
