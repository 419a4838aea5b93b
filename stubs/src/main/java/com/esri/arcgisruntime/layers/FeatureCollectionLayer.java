// Stand-in for the map SDK's FeatureCollectionLayer: shows feature collection tables, each as a feature layer.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.FeatureCollectionTable;
import com.esri.arcgisruntime.internal.Dispatch;

import java.util.ArrayList;
import java.util.List;

public class FeatureCollectionLayer extends Layer {
    private final List<FeatureLayer> layers = new ArrayList<>();

    public FeatureCollectionLayer(Iterable<FeatureCollectionTable> tables) {
        for (FeatureCollectionTable table : tables) {
            layers.add(new FeatureLayer(table));
        }
    }

    public List<FeatureLayer> getLayers() {
        return layers;
    }

    @Override
    protected void onLoad() {
        layers.forEach(Dispatch::await);
    }
}
