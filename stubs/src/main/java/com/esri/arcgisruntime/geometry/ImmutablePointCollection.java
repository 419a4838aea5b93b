// Stand-in for the map SDK's ImmutablePointCollection: the points of a Multipoint.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ImmutablePointCollection implements Iterable<Point> {
    private final List<Point> points;

    ImmutablePointCollection(List<Point> points) {
        this.points = Collections.unmodifiableList(points);
    }

    @Override
    public Iterator<Point> iterator() {
        return points.iterator();
    }

    public int size() {
        return points.size();
    }

    public Point get(int index) {
        return points.get(index);
    }
}
