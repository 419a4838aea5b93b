// Stand-in for the map SDK's ImmutablePart: the points of one part of a Polygon or Polyline.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;

public final class ImmutablePart {
    private final List<Point> points;

    ImmutablePart(List<Point> points) {
        this.points = Collections.unmodifiableList(points);
    }

    public Iterable<Point> getPoints() {
        return points;
    }

    public int getPointCount() {
        return points.size();
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public Point getPoint(int index) {
        return points.get(index);
    }
}
