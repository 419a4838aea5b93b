// Stand-in for the map SDK's ArcGISFeatureTable: a feature table described by a service layer definition JSON.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;
import com.esri.arcgisruntime.arcgisservices.RelationshipInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ArcGISFeatureTable extends FeatureTable {
    ArcGISFeatureLayerInfo layerInfo;
    String objectIdField;
    boolean attachments;

    ArcGISFeatureTable() {
    }

    /** Takes fields, geometry type, spatial reference and layer info from a layer definition JSON. */
    void describe(JsonNode layer) {
        layerInfo = ArcGISFeatureLayerInfo.fromJson(layer.toString());
        fields.clear();
        for (JsonNode f : layer.path("fields")) {
            fields.add(Field.fromJson(f));
        }
        objectIdField = layer.path("objectIdField").asText(null);
        if (objectIdField == null) {
            objectIdField = super.objectIdFieldName();
        }
        geometryType = geometryTypeOf(layer.path("geometryType").asText(null));
        spatialReference = spatialReferenceOf(layer);
        if (tableName == null) {
            tableName = layer.path("name").asText(null);
        }
        attachments = layer.path("hasAttachments").asBoolean(false);
    }

    static SpatialReference spatialReferenceOf(JsonNode json) {
        for (JsonNode sr : new JsonNode[]{json.path("extent").path("spatialReference"), json.path("spatialReference"),
                json.path("sourceSpatialReference")}) {
            int wkid = sr.path("latestWkid").asInt(sr.path("wkid").asInt(0));
            if (wkid > 0) {
                return SpatialReference.create(wkid);
            }
            if (sr.hasNonNull("wkt")) {
                return SpatialReference.create(sr.path("wkt").asText());
            }
        }
        return null;
    }

    @Override
    String objectIdFieldName() {
        return objectIdField;
    }

    @Override
    public ArcGISFeature createFeature() {
        return new ArcGISFeature(this);
    }

    public ArcGISFeatureLayerInfo getLayerInfo() {
        return layerInfo;
    }

    public long getServiceLayerId() {
        return layerInfo == null ? -1 : layerInfo.getServiceLayerId();
    }

    public String getObjectIdField() {
        return objectIdField;
    }

    public boolean hasAttachments() {
        return attachments;
    }

    /** The table on the other side of a relationship, from the same service or geodatabase. */
    abstract ArcGISFeatureTable relatedTable(long serviceLayerId) throws Exception;

    /**
     * Follows the relationship from the feature's key field to the features of the related table whose key field
     * (as the related table's side of the same relationship names it) has the same value.
     */
    public ListenableFuture<List<RelatedFeatureQueryResult>> queryRelatedFeaturesAsync(
            ArcGISFeature feature, RelatedQueryParameters parameters) {
        // Only the relationship info is read from the parameters; the SDK's RelatedQueryParameters
        // can also carry a where clause and ordering, which this stub does not apply.
        return TaskFuture.run(() -> {
            Dispatch.await(this);
            RelationshipInfo relationship = parameters.getRelationshipInfo();
            ArcGISFeatureTable related = relatedTable(relationship.getRelatedTableId());
            if (related == null) {
                throw new IllegalStateException("No related table " + relationship.getRelatedTableId() + " for " + this);
            }
            Dispatch.await(related);
            String relatedKey = null;
            if (related.layerInfo != null) {
                for (RelationshipInfo other : related.layerInfo.getRelationshipInfos()) {
                    if (other.getId() == relationship.getId()) {
                        relatedKey = other.getKeyField();
                    }
                }
            }
            Object value = feature.getAttributes().get(relationship.getKeyField());
            if (relatedKey == null || value == null) {
                return Collections.singletonList(new RelatedFeatureQueryResult(new ArrayList<>()));
            }
            QueryParameters query = new QueryParameters();
            query.setWhereClause(relatedKey + " = " + (value instanceof Number ? value.toString()
                    : "'" + value.toString().replace("'", "''") + "'"));
            return Collections.singletonList(new RelatedFeatureQueryResult(related.select(query)));
        });
    }
}
