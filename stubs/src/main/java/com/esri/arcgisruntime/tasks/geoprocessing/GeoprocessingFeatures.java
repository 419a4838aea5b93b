// Stand-in for the map SDK's GeoprocessingFeatures: a feature-set input, or an output fetched from the job's result URL.
package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureCollectionTable;
import com.esri.arcgisruntime.data.FeatureSet;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.fasterxml.jackson.databind.JsonNode;

public class GeoprocessingFeatures extends GeoprocessingParameter {
    private volatile FeatureSet features;
    private final String resultUrl;
    private final Http.Session session;

    public GeoprocessingFeatures(FeatureSet features) {
        this.features = features;
        this.resultUrl = null;
        this.session = null;
    }

    GeoprocessingFeatures(String resultUrl, Http.Session session) {
        this.resultUrl = resultUrl;
        this.session = session;
    }

    GeoprocessingFeatures(JsonNode value) {
        this((String) null, null);
        features = FeatureCollectionTable.fromJson(value.toString());
    }

    public FeatureSet getFeatures() {
        return features;
    }

    /** Fetches an output's features from its result URL; an input already has them. */
    public ListenableFuture<Void> fetchOutputFeaturesAsync() {
        return TaskFuture.run(() -> {
            if (features == null && resultUrl != null) {
                features = FeatureCollectionTable.fromJson(Http.json(resultUrl, session).path("value").toString());
            }
            return null;
        });
    }
}
