// Stand-in for the map SDK's RelatedFeatureQueryResult: the features related to one feature through one relationship.
package com.esri.arcgisruntime.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class RelatedFeatureQueryResult implements Iterable<Feature> {
    private final List<Feature> features;

    RelatedFeatureQueryResult(List<Feature> features) {
        this.features = Collections.unmodifiableList(features);
    }

    @Override
    public Iterator<Feature> iterator() {
        return features.iterator();
    }
}
