// Stand-in for the map SDK's Part: a mutable run of points that a MultipartBuilder turns into one path or ring.
package com.esri.arcgisruntime.geometry;

public class Part extends PointCollection {
    public Part(SpatialReference spatialReference) {
        super(spatialReference);
    }

    public void addPoints(Iterable<Point> points) {
        for (Point p : points) {
            add(p);
        }
    }
}
