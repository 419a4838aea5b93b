// Stand-in for the map SDK's ArcGISFeature: a feature of a service or geodatabase feature table.
package com.esri.arcgisruntime.data;

public class ArcGISFeature extends Feature {
    ArcGISFeature(ArcGISFeatureTable table) {
        super(table);
    }

    @Override
    public ArcGISFeatureTable getFeatureTable() {
        return (ArcGISFeatureTable) super.getFeatureTable();
    }
}
