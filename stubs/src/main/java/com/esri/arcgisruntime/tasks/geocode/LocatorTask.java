// Stand-in for the map SDK's LocatorTask: geocoding through a geocode service's REST API; with no reachable service it answers empty lists.
// The system property arcgisruntime.worldGeocoder points the world geocoding service's address at another geocode service.
package com.esri.arcgisruntime.tasks.geocode;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocatorTask extends LoadableBase {
    /** The world geocoding service's address; the system property arcgisruntime.worldGeocoder names another in its place. */
    private static final String WORLD_GEOCODER = "https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";
    private final String uri;
    private final Http.Session session = new Http.Session();
    private volatile boolean hasDataSource;

    public LocatorTask(String uri) {
        String world = System.getProperty("arcgisruntime.worldGeocoder");
        this.uri = world != null && !world.isEmpty() && WORLD_GEOCODER.equals(uri) ? world : uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    protected void onLoad() throws Exception {
        // An unreachable service still leaves this task loaded, so suggest, geocode and reverse
        // geocode each return an empty list; the SDK's LocatorTask instead fails to load.
        try {
            Http.json(uri, session);
            hasDataSource = true;
        } catch (IOException unreachable) {
            hasDataSource = false;
        }
    }

    private String service() {
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    private static String location(Point point) {
        Point p = (Point) GeometryEngine.project(point, SpatialReferences.getWgs84());
        return p.getX() + "," + p.getY();
    }

    public ListenableFuture<List<SuggestResult>> suggestAsync(String text, SuggestParameters parameters) {
        return TaskFuture.run(() -> {
            Dispatch.await(this);
            List<SuggestResult> results = new ArrayList<>();
            if (!hasDataSource) {
                return results;
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("text", text);
            params.put("maxSuggestions", String.valueOf(parameters.getMaxResults()));
            if (parameters.getCountryCode() != null) {
                params.put("countryCode", parameters.getCountryCode());
            }
            if (parameters.getPreferredSearchLocation() != null) {
                params.put("location", location(parameters.getPreferredSearchLocation()));
            }
            for (JsonNode s : Http.json(service() + "/suggest", params, session).path("suggestions")) {
                results.add(new SuggestResult(s.path("text").asText(), s.path("isCollection").asBoolean(false),
                        s.path("magicKey").asText(null)));
            }
            return results;
        });
    }

    public ListenableFuture<List<GeocodeResult>> geocodeAsync(SuggestResult suggestResult, GeocodeParameters parameters) {
        return TaskFuture.run(() -> {
            Dispatch.await(this);
            List<GeocodeResult> results = new ArrayList<>();
            if (!hasDataSource) {
                return results;
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("SingleLine", suggestResult.getLabel());
            if (suggestResult.magicKey != null) {
                params.put("magicKey", suggestResult.magicKey);
            }
            params.put("outFields", parameters.getResultAttributeNames().isEmpty() ? ""
                    : String.join(",", parameters.getResultAttributeNames()));
            params.put("maxLocations", String.valueOf(parameters.getMaxResults()));
            if (parameters.getCountryCode() != null) {
                params.put("sourceCountry", parameters.getCountryCode());
            }
            if (parameters.getOutputLanguageCode() != null) {
                params.put("langCode", parameters.getOutputLanguageCode());
            }
            if (parameters.getPreferredSearchLocation() != null) {
                params.put("location", location(parameters.getPreferredSearchLocation()));
            }
            if (parameters.getOutputSpatialReference() != null) {
                params.put("outSR", String.valueOf(parameters.getOutputSpatialReference().getWkid()));
            }
            JsonNode reply = Http.json(service() + "/findAddressCandidates", params, session);
            SpatialReference sr = spatialReference(reply.path("spatialReference"));
            for (JsonNode c : reply.path("candidates")) {
                results.add(new GeocodeResult(c.path("address").asText(), point(c.path("location"), sr),
                        c.path("score").asDouble(0), attributes(c.path("attributes"))));
            }
            return results;
        });
    }

    public ListenableFuture<List<GeocodeResult>> reverseGeocodeAsync(Point location, ReverseGeocodeParameters parameters) {
        return TaskFuture.run(() -> {
            Dispatch.await(this);
            List<GeocodeResult> results = new ArrayList<>();
            if (!hasDataSource) {
                return results;
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("location", location(location));
            if (parameters.getOutputSpatialReference() != null) {
                params.put("outSR", String.valueOf(parameters.getOutputSpatialReference().getWkid()));
            }
            JsonNode reply;
            try {
                reply = Http.json(service() + "/reverseGeocode", params, session);
            } catch (ArcGISRuntimeException noAddress) {
                if (noAddress.getErrorCode() == 400) {
                    return results;
                }
                throw noAddress;
            }
            JsonNode address = reply.path("address");
            JsonNode where = reply.path("location");
            String label = address.path("Match_addr").asText(address.path("LongLabel").asText(""));
            results.add(new GeocodeResult(label, point(where, spatialReference(where.path("spatialReference"))), 100,
                    attributes(address)));
            return results;
        });
    }

    private static SpatialReference spatialReference(JsonNode sr) {
        int wkid = sr.path("latestWkid").asInt(sr.path("wkid").asInt(4326));
        return SpatialReference.create(wkid);
    }

    private static Point point(JsonNode xy, SpatialReference sr) {
        ObjectNode json = Http.JSON.createObjectNode();
        json.put("x", xy.path("x").asDouble());
        json.put("y", xy.path("y").asDouble());
        Geometry g = Geometry.fromJson(json.toString());
        return (Point) GeometryEngine.project(g, sr);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attributes(JsonNode node) {
        return node.isObject() ? Http.JSON.convertValue(node, LinkedHashMap.class) : new LinkedHashMap<>();
    }
}
