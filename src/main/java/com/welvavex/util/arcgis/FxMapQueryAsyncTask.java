/*
 * Adapts the shared map query task to ArcGIS Runtime types by building QueryParameters for offline
 * tables and for online queries. Spatial references are converted between the core geometry type
 * and the runtime type in both directions: the map reference on the way into the base class, and
 * the feature service reference on the way into each query. The publishResult flag decides whether
 * progress events are published, and the task reports itself sticky in every case. Subclasses
 * override createOfflineQueryParameters and call it through super to narrow a query, for example
 * by object ids or a where clause.
 */
package com.welvavex.util.arcgis;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.security.Credential;
import com.google.common.collect.Multimap;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.map.BaseMapQueryAsyncTask;
import com.welvavex.unity.map.MapQueryTaskResult;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.util.android.task.TaskCreateException;

import java.util.ArrayList;
import java.util.Map;

public class FxMapQueryAsyncTask extends BaseMapQueryAsyncTask<MapQueryTaskResult, Feature, QueryParameters, FeatureLayer, Credential> {
    /**
     * Fixed at construction and returned by isPublishProgressEvents.
     */
    private final boolean publishResult;

    public FxMapQueryAsyncTask(MapGeometry geometry, Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap,
                               double currentScale, SpatialReference mapSpatialReference,
                               ArrayList<FeatureListItem> localFeatureListItems, boolean loadDetailIfSingleResult,
                               long moduleId,
                               Map<MapLayerSelection, FeatureLayer> arcGISFeatureLayerMap,
                               boolean notifyUserAboutResults, boolean publishResult) throws TaskCreateException {
        super(geometry, geodatabaseFeatureTableMap, currentScale, FxWktUtils.convert(mapSpatialReference),
                localFeatureListItems, loadDetailIfSingleResult, moduleId, arcGISFeatureLayerMap,
                notifyUserAboutResults);
        this.publishResult = publishResult;
    }

    @Override
    protected QueryParameters createOfflineQueryParameters(GeodatabaseTableWrapper geodatabaseFeatureTableWrapper,
                                                           String displayFieldName, com.esri.core.geometry.SpatialReference featureServiceSpatialReference, MapGeometry geometry) {
        // Every query intersects with the optional geometry, returns geometry and projects results
        // into the feature service's spatial reference; with no geometry only other criteria set
        // by callers select features.
        QueryParameters query = new QueryParameters();
        if (geometry != null) {
            // The cast requires callers to pass an FxMapGeometry.
            query.setGeometry(((FxMapGeometry) geometry).getNativeGeometry());
        }
        query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
        query.setReturnGeometry(true);
        query.setOutSpatialReference(FxWktUtils.convert(featureServiceSpatialReference));
        return query;
    }

    protected Object createOnlineQueryParameters(MapGeometry geometry,
                                                 com.esri.core.geometry.SpatialReference spatialReference) {
        // Online queries reuse the offline builder with no table or display field.
        return createOfflineQueryParameters(null, null, spatialReference, geometry);
    }

    protected boolean isPublishProgressEvents() {
        return publishResult;
    }

    protected boolean isSticky() {
        return true;
    }
}
