// Stand-in for the map SDK's ImmutablePartCollection: the parts of a Polygon or Polyline.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ImmutablePartCollection implements Iterable<ImmutablePart> {
    private final List<ImmutablePart> parts;

    ImmutablePartCollection(List<ImmutablePart> parts) {
        this.parts = Collections.unmodifiableList(parts);
    }

    @Override
    public Iterator<ImmutablePart> iterator() {
        return parts.iterator();
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public int size() {
        return parts.size();
    }

    public ImmutablePart get(int index) {
        return parts.get(index);
    }
}
