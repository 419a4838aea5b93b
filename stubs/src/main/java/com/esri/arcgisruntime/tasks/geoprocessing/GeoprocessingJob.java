// Stand-in for the map SDK's GeoprocessingJob: runs a geoprocessing service through its REST API with feature-set inputs.
package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.FeatureCollectionTable;
import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeoprocessingJob extends Job {
    private final String serviceUrl;
    private final Http.Session taskSession;
    private final GeoprocessingParameters parameters;
    private volatile GeoprocessingResult result;

    GeoprocessingJob(String serviceUrl, Http.Session taskSession, GeoprocessingParameters parameters) {
        super(serviceUrl);
        this.serviceUrl = serviceUrl;
        this.taskSession = taskSession;
        this.parameters = parameters;
    }

    public GeoprocessingParameters getParameters() {
        return parameters;
    }

    public GeoprocessingResult getResult() {
        return result;
    }

    @Override
    protected void execute() throws Exception {
        Http.Session session = new Http.Session();
        session.credential = getCredential() != null ? getCredential() : taskSession.credential;
        session.configuration = taskSession.configuration;
        Map<String, String> form = new LinkedHashMap<>();
        for (Map.Entry<String, GeoprocessingParameter> input : parameters.getInputs().entrySet()) {
            // Only feature inputs backed by a FeatureCollectionTable are accepted, unlike the SDK,
            // which also takes strings, numbers, dates and other parameter types.
            if (!(input.getValue() instanceof GeoprocessingFeatures)
                    || !(((GeoprocessingFeatures) input.getValue()).getFeatures() instanceof FeatureCollectionTable)) {
                throw new IllegalArgumentException("Unsupported input " + input.getKey() + ": only feature collection tables");
            }
            form.put(input.getKey(), ((FeatureCollectionTable) ((GeoprocessingFeatures) input.getValue()).getFeatures()).toJson());
        }
        form.put("f", "json");
        Map<String, GeoprocessingParameter> outputs = new LinkedHashMap<>();
        if (parameters.getExecutionType() == GeoprocessingParameters.ExecutionType.SYNCHRONOUS_EXECUTE) {
            JsonNode reply = Http.JSON.readTree(Http.request(serviceUrl + "/execute", form, true, session));
            for (JsonNode r : reply.path("results")) {
                // Every synchronous result becomes GeoprocessingFeatures whatever its type, unlike
                // the SDK, which builds each output according to the service's declared parameter
                // type.
                outputs.put(r.path("paramName").asText(), new GeoprocessingFeatures(r.path("value")));
            }
        } else {
            JsonNode reply = Http.JSON.readTree(Http.request(serviceUrl + "/submitJob", form, true, session));
            String jobId = reply.path("jobId").asText();
            String jobUrl = serviceUrl + "/jobs/" + jobId;
            String status = reply.path("jobStatus").asText("");
            while (!status.equals("esriJobSucceeded")) {
                if (status.equals("esriJobFailed") || status.equals("esriJobCancelled") || status.equals("esriJobTimedOut")) {
                    throw new ArcGISRuntimeException(1, ArcGISRuntimeException.ErrorDomain.ARCGIS_SERVER,
                            "Geoprocessing job " + jobId + " ended with " + status + ": " + reply.path("messages"), null);
                }
                Thread.sleep(1000);
                reply = Http.json(jobUrl, session);
                status = reply.path("jobStatus").asText("");
                if (reply.has("progress")) {
                    setProgress(reply.path("progress").path("percent").asInt(getProgress()));
                }
            }
            reply.path("results").fields().forEachRemaining(e -> outputs.put(e.getKey(),
                    new GeoprocessingFeatures(jobUrl + "/" + e.getValue().path("paramUrl").asText("results/" + e.getKey()), session)));
        }
        result = new GeoprocessingResult(outputs);
    }
}
