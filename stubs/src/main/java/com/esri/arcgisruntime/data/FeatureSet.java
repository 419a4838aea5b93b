// Stand-in for the map SDK's FeatureSet: an iterable set of features.
package com.esri.arcgisruntime.data;

public interface FeatureSet extends Iterable<Feature> {
}
