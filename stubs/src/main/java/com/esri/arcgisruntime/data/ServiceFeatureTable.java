// Stand-in for the map SDK's ServiceFeatureTable: a feature service layer, described and queried over HTTP (<url>?f=json, <url>/query).
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.Credential;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceFeatureTable extends ArcGISFeatureTable {
    public enum FeatureRequestMode { ON_INTERACTION_CACHE, ON_INTERACTION_NO_CACHE, MANUAL_CACHE }

    public enum QueryFeatureFields { IDS_ONLY, MINIMUM, LOAD_ALL }

    private final String uri;
    private final Http.Session session = new Http.Session();
    /**
     * Only stored: candidates sends its service queries each time it runs, whatever this mode
     * holds, whereas the SDK uses the mode to decide when features are fetched and whether they
     * are cached.
     */
    private FeatureRequestMode featureRequestMode = FeatureRequestMode.ON_INTERACTION_CACHE;

    public ServiceFeatureTable(String uri) {
        this.uri = uri;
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

    public RequestConfiguration getRequestConfiguration() {
        return session.configuration;
    }

    public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        session.configuration = requestConfiguration;
    }

    public FeatureRequestMode getFeatureRequestMode() {
        return featureRequestMode;
    }

    public void setFeatureRequestMode(FeatureRequestMode featureRequestMode) {
        this.featureRequestMode = featureRequestMode;
    }

    @Override
    protected void onLoad() throws Exception {
        describe(Http.json(uri, session));
    }

    /** Every feature the service has (page by page), then the ones added here and not yet sent. */
    @Override
    List<Feature> candidates() throws Exception {
        List<Feature> result = new ArrayList<>();
        int offset = 0;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("where", "1=1");
            params.put("outFields", "*");
            params.put("returnGeometry", "true");
            if (spatialReference != null && spatialReference.getWkid() > 0) {
                params.put("outSR", String.valueOf(spatialReference.getWkid()));
            }
            if (offset > 0) {
                params.put("resultOffset", String.valueOf(offset));
            }
            JsonNode reply = Http.json(uri + "/query", params, session);
            JsonNode features = reply.path("features");
            for (JsonNode f : features) {
                result.add(featureFromJson(f, spatialReference));
            }
            offset += features.size();
            if (!reply.path("exceededTransferLimit").asBoolean(false) || features.size() == 0) {
                break;
            }
        }
        result.addAll(super.candidates());
        return result;
    }

    public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters parameters, QueryFeatureFields fields) {
        // The fields choice is ignored, and candidates always requests outFields "*", as with
        // LOAD_ALL; in the SDK this argument selects which attributes the returned features carry.
        return queryFeaturesAsync(parameters);
    }

    @Override
    ArcGISFeatureTable relatedTable(long serviceLayerId) {
        String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        ServiceFeatureTable related = new ServiceFeatureTable(base.substring(0, base.lastIndexOf('/') + 1) + serviceLayerId);
        related.session.credential = session.credential;
        related.session.configuration = session.configuration;
        return related;
    }
}
