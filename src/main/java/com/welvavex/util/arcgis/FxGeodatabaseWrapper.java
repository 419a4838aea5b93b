/*
 * Wraps an ArcGIS Runtime geodatabase, closing it on dispose, reading its feature tables once and
 * finding single tables by name or by service layer id. Each lookup that finds a table loads it
 * and returns a new FxGeodatabaseTableWrapper, and returns null when nothing matches.
 */
package com.welvavex.util.arcgis;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;

import java.util.List;

public class FxGeodatabaseWrapper extends GeodatabaseWrapper<Geodatabase, GeodatabaseFeatureTable, Feature> {
    private List<GeodatabaseFeatureTable> tables;

    public FxGeodatabaseWrapper(Geodatabase geodatabase) {
        super(geodatabase);
    }

    public void dispose() {
        this.getGeodatabase().close();

    }

    /**
     * The list is fetched on the first call and the same list is returned afterwards.
     */
    public List<GeodatabaseFeatureTable> getTables() {
        if (tables == null) {
            tables = this.getGeodatabase().getGeodatabaseFeatureTables();
        }
        return tables;
    }

    public GeodatabaseTableWrapper<GeodatabaseFeatureTable, Feature> getTableByLayerName(String name) {
        GeodatabaseFeatureTable table = this.getGeodatabase().getGeodatabaseFeatureTable(name);
        if (table != null) {
            FxMapUtils.load(table);
            return new FxGeodatabaseTableWrapper(table);
        } else {
            return null;
        }
    }

    @Override public GeodatabaseTableWrapper<GeodatabaseFeatureTable, Feature> getTableByLayerIndex(long id) {
        // The long id is narrowed to int for the runtime call; every call builds a new wrapper
        // object.
        GeodatabaseFeatureTable table = this.getGeodatabase().getGeodatabaseFeatureTableByServiceLayerId((int) id);
        if (table != null) {
            FxMapUtils.load(table);
            return new FxGeodatabaseTableWrapper(table);
        } else {
            return null;
        }
    }
}
