// Stand-in for the map SDK's MultipartBuilder: collects parts for a Polygon or Polyline.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultipartBuilder extends GeometryBuilder {
    final List<Part> parts = new ArrayList<>();

    MultipartBuilder(SpatialReference spatialReference) {
        super(spatialReference);
    }

    public int addPart(Part part) {
        parts.add(part);
        return parts.size() - 1;
    }
}
