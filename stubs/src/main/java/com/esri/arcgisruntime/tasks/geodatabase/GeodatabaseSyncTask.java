// Stand-in for the map SDK's GeodatabaseSyncTask: takes a sync-enabled feature service offline as a geodatabase file.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureServiceInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Credential;

public class GeodatabaseSyncTask extends LoadableBase {
    private final String uri;
    final Http.Session session = new Http.Session();
    private volatile ArcGISFeatureServiceInfo featureServiceInfo;

    public GeodatabaseSyncTask(String uri) {
        this.uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    public String getUri() {
        return uri;
    }

    public Credential getCredential() {
        return session.credential;
    }

    public void setCredential(Credential credential) {
        session.credential = credential;
    }

    public ArcGISFeatureServiceInfo getFeatureServiceInfo() {
        return featureServiceInfo;
    }

    @Override
    protected void onLoad() throws Exception {
        featureServiceInfo = ArcGISFeatureServiceInfo.fromJson(Http.json(uri, session).toString(), uri);
    }

    /** Every layer and table of the service, within the given area, in the area's spatial reference. */
    public ListenableFuture<GenerateGeodatabaseParameters> createDefaultGenerateGeodatabaseParametersAsync(Geometry extent) {
        return TaskFuture.run(() -> {
            Dispatch.await(this);
            if (getLoadStatus() != LoadStatus.LOADED) {
                throw getLoadError();
            }
            GenerateGeodatabaseParameters parameters = new GenerateGeodatabaseParameters();
            // Only layer ids are filled in, whereas the SDK's default parameters also carry
            // per-layer options and a sync model.
            parameters.layerIds.addAll(featureServiceInfo.getLayerIds());
            parameters.setExtent(extent);
            parameters.setOutSpatialReference(extent == null ? null : extent.getSpatialReference());
            return parameters;
        });
    }

    public GenerateGeodatabaseJob generateGeodatabase(GenerateGeodatabaseParameters parameters, String geodatabaseFilePath) {
        GenerateGeodatabaseJob job = new GenerateGeodatabaseJob(uri, session, parameters, geodatabaseFilePath);
        job.setCredential(session.credential);
        return job;
    }
}
