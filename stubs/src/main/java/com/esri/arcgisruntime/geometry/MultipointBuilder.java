// Stand-in for the map SDK's MultipointBuilder.
package com.esri.arcgisruntime.geometry;

import com.esri.core.geometry.MultiPoint;

public class MultipointBuilder extends GeometryBuilder {
    private final PointCollection points;

    public MultipointBuilder(SpatialReference spatialReference) {
        super(spatialReference);
        points = new PointCollection(spatialReference);
    }

    public PointCollection getPoints() {
        return points;
    }

    @Override
    public Multipoint toGeometry() {
        MultiPoint mp = new MultiPoint();
        for (Point p : points) {
            mp.add((com.esri.core.geometry.Point) p.core);
        }
        return new Multipoint(mp, getSpatialReference());
    }
}
