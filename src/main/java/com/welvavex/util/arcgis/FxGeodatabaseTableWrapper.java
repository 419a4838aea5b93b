package com.welvavex.util.arcgis;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.model.common.MapLayerSelection;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Provides Arc GIS specific extension methods for geodatabase feature tables.
 */
public class FxGeodatabaseTableWrapper extends GeodatabaseTableWrapper<GeodatabaseFeatureTable, Feature> {

    public FxGeodatabaseTableWrapper(GeodatabaseFeatureTable geodatabaseTable) {
        super(geodatabaseTable);
    }

    /**
     * Gets the layer name.
     *
     * @return the layer name.
     */
    public String getServiceLayerName() {
        // The name comes from the table's layer info.
        return getGeodatabaseTable().getLayerInfo().getServiceLayerName();
    }

    /**
     * Gets the layer Id.
     *
     * @return the layer id.
     */
    public long getServiceLayerId() {
        return getGeodatabaseTable().getServiceLayerId();
    }

    /**
     * Gets the type of geometry used in the geodatabase.
     *
     * @return the geometry type.
     */
    public Geometry.Type getGeometryType() {
        return FxWktUtils.convertGeometryType(getGeodatabaseTable().getGeometryType());
    }

    /**
     * Gets the display text field name.
     *
     * @return the display field name.
     */
    public String getDisplayField() {
        return getGeodatabaseTable().getLayerInfo().getDisplayFieldName();
    }

    /**
     * Gets the spatial reference used in the geodatabase.
     *
     * @return the spatial reference.
     */
    public SpatialReference getSpatialReference() {
        return FxWktUtils.convert(getGeodatabaseTable().getSpatialReference());
    }

    /**
     * Gets a feature from the geodatabase table.
     *
     * @param id of the feature.
     * @param displayFieldName of the table.
     * @param displayFieldValue of the feature.
     * @return the feature or null if not found.
     * @throws Exception on error (with query).
     */
    @Override
    public Feature getFeature(long id, String displayFieldName, String displayFieldValue) throws Exception {
        // The object id is used unless both the display field name and value are non-empty. With
        // both present, the query matches on the display field value instead and ignores id.
        QueryParameters parameters = new QueryParameters();
        if (displayFieldName == null || displayFieldName.isEmpty() || displayFieldValue == null
                || displayFieldValue.isEmpty()) {
            parameters.getObjectIds().add(id);
            LogUtils.d("Querying feature by Object id: " + id);
        } else {
            // Single quotes are doubled so the value cannot end the SQL string literal.
            parameters.setWhereClause(displayFieldName + " = '" + displayFieldValue.replace("'", "''") + "'");
            LogUtils.d("Querying feature by field name: " + displayFieldName + " value: " + displayFieldValue);

        }

        ListenableFuture<FeatureQueryResult> future = getGeodatabaseTable().queryFeaturesAsync(parameters);
        // This blocks until the query finishes. Failures from the future propagate through the
        // declared throws Exception.
        FeatureQueryResult result = future.get();

        if (result != null) {
            Iterator<Feature> iterator = result.iterator();

            // Only the first feature is returned. Any extra matches are logged and not otherwise
            // used.
            if (iterator.hasNext()) {
                Feature feature = iterator.next();
                if (iterator.hasNext()) {
                    // Only a single feature should be returned; log warning if more.
                    LogUtils.w("Unexpected extra feature(s) returned from feature lookup by id on layer: " +
                            getServiceLayerName() + " id: " + id);
                }

                return feature;
            } else {
                // No match is not an error here; it is logged at info level and returns null.
                LogUtils.i("Unexpected no feature(s) returned from feature lookup by id on layer: " +
                        getServiceLayerName() + " id: " + id);
                return null;
            }
        } else {
            LogUtils.e("Error querying features from geodatabase.");
            // A null result is turned into an exception so callers can tell it apart from "not
            // found", which returns null.
            throw new Exception("Geodatabase query had no error but returned null result.");
        }
    }

    /**
     * Gets the label data from feature to display it on the map.
     *
     * @param mapLayerSelection is used to refer back to this layer.
     * @return the created {@link FeatureInfo}.
     */
    public FeatureInfo createFeatureInfo(MapLayerSelection mapLayerSelection) {
        GeodatabaseFeatureTable geodatabaseFeatureTable = getGeodatabaseTable();

        String description = geodatabaseFeatureTable.getLayerInfo().getServiceLayerName();
        String displayField = geodatabaseFeatureTable.getLayerInfo().getDisplayFieldName();
        Geometry.Type geometryType = FxWktUtils.convertGeometryType(geodatabaseFeatureTable.getGeometryType());
        // Attachments are always reported as absent here, whatever the table holds.
        boolean hasAttachments = false;

        return new FeatureInfo(mapLayerSelection, false, description, displayField, geometryType, null,
                hasAttachments, new HashSet<>(), null);
    }

    /**
     * Gets the object id field of the geodatabase table
     * @return the id field name
     */
    public String getObjectIdField() {
        return getGeodatabaseTable().getObjectIdField();
    }

    /**
     * Gets the geodatabase path
     * @return the path to the geodatabase
     */
    public String getGeodatabasePath() {
        // The path is read from the geodatabase that owns this table.
        return getGeodatabaseTable().getGeodatabase().getPath();
    }

    /**
     * Gets the table name
     * @return the name of the geodatabase table
     */
    public String getTableName() { return getGeodatabaseTable().getTableName(); }

}
