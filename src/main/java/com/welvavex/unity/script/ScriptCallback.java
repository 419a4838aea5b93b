/*
 * Gathers the Java methods that scripts call under the name returned by getNamespace, with the
 * callback itself left to subclasses. Most methods read local data (child and parent work orders,
 * cached feature details, replica items, users, global parameters, completed forms) and return it
 * as a JSON string, or null when nothing is found or serialization fails. Other methods send
 * arbitrary REST requests, fetch a token, project geometry, start a sync and report the last sync
 * time. A static string cache is shared by every instance, so values put by one script can be read
 * by another.
 */
package com.welvavex.unity.script;

import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.FormAttributeData;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.FormManager;
import com.welvavex.unity.json.config.UserJson;
import com.welvavex.unity.json.work.WorkOrderJson;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.util.Pair;
import com.welvavex.unity.util.ReplicaItem;
import com.welvavex.unity.util.Tuple;
import com.welvavex.unity.ws.SyncInProgressException;
import com.welvavex.unity.ws.SyncManager;
import com.welvavex.unity.ws.SyncService;
import com.welvavex.unity.ws.TokenManager;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.ws.HttpWebServiceTask;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Callback class exposed to JavaScript under the UnityClient namespace.
 */
public abstract class ScriptCallback {
    /**
     * Static, so every ScriptCallback instance and script shares one cache for the life of the
     * class; ConcurrentHashMap rejects null keys and values.
     */
    private static final Map<String, String> scriptCache = new ConcurrentHashMap<>();

    public void log(String message) {
        LogUtils.i("Javascript: " + message);
    }

    public abstract void callback(String message);

    public String getNamespace() {
        return "UnityClient";
    }

    /**
     * get the children of the given parent id, optionally including unsaved children
     */
    public String getChildren(long workOrderId, boolean includeUnsaved, boolean summary, Long attributeDefinitionId) {
        LogUtils.i("ScriptCallback.getChildren() workOrderId: " + workOrderId + " includeUnsaved: " + includeUnsaved + " summary: " + summary);
        // Children are gathered into one LinkedHashMultimap, so the unsaved children found next
        // are appended after the saved ones in insertion order.
        Multimap<String, DomainItem> childWorkOrders = DomainItem.findChildren(LinkedHashMultimap.<String, DomainItem>create(), workOrderId, attributeDefinitionId);
        if (includeUnsaved) {
            // parent id under which unsaved items are kept
            DomainItem.findChildren(childWorkOrders, -9223372036854775688L, attributeDefinitionId);
        }
        LogUtils.i("ScriptCallback.getChildren() found: " + childWorkOrders.values().size());
        try {
            // Keyed by related URL: if two children share a URL, the later one replaces the
            // earlier value while the key keeps its first position.
            Map<String, WorkOrderJson> childWorkOrdersJson = new LinkedHashMap<>();
            for (DomainItem assetData : childWorkOrders.values()) {
                childWorkOrdersJson.put(assetData.getRelatedUrl(), new WorkOrderJson(assetData, summary, false));
            }
            // On a serialization failure the error is logged and the method falls through to
            // return null.
            return JsonUtils.getSharedObjectMapper().writeValueAsString(childWorkOrdersJson);
        } catch (JsonProcessingException e) {
            LogUtils.e("Error serializing child work orders to JSON", e);
        }
        return null;
    }

    /**
     * Loads DomainItem by id and converts to simple JSON
     * 
     * @param domainItemId database id to fetch
     * @return null or loaded domain in JSON
     */

    public String getDomainItem(long domainItemId) {
        LogUtils.i("ScriptCallback.getDomainItem() domainItemId: " + domainItemId);
        try {
            // A missing work order gives null, the same result the caller gets when reading or
            // serializing fails.
            DomainItem domainItem = WorkData.queryWorkOrder(domainItemId);
            if (domainItem == null) {
                return null;
            }
            return JsonUtils.getSharedObjectMapper().writeValueAsString(new WorkOrderJson(domainItem, false, false));
        } catch (IOException e) {
            LogUtils.e("Error retrieving domain item", e);
        }
        return null;
    }

    public String getParentDomainItems(long domainItemId, boolean summary) {
        LogUtils.i("ScriptCallback.getParentDomainItem() workOrderId: " + domainItemId + " summary: " + summary);
        // The JSON array keeps the order in which findParents returns the parents.
        Collection<DomainItem> parents = DomainItem.findParents(domainItemId);
        List<WorkOrderJson> parentsJson = new ArrayList<>();
        for (DomainItem assetData : parents) {
            parentsJson.add(new WorkOrderJson(assetData, summary, false));
        }
        try {
            return JsonUtils.getSharedObjectMapper().writeValueAsString(parentsJson);
        } catch (JsonProcessingException e) {
            LogUtils.e("Error serializing child work orders to JSON", e);
            return null;
        }
    }

    /**
     * Retrieves and formats the attributes like it would occur in script
     * @param featureUrl feature url, optionally with a uid attribute as first query parameter
     * @return feature detail attributes matching the url.
     */
    public String getFeatureDetail(final String featureUrl) {
        String featureDetailsJson = null;
        try {
            FeatureDetail featureDetail = null;
            // A URL whose first query parameter is name=value is looked up in the cache keyed by
            // URL, name and value; any other URL uses the cache keyed by URL alone.
            final Pair<String, String> uidFieldValue = extractAssetUidAttribute(featureUrl);
            if (uidFieldValue != null) {
                featureDetail = FormManager.scriptAssetWithAttributesCache.get(new Tuple(featureUrl, uidFieldValue.a, uidFieldValue.b));
            } else {
                featureDetail = FormManager.scriptAssetCache.get(featureUrl);
            }
            if (featureDetail != null) {
                Map<String, Object> customFormValues = new LinkedHashMap<>();
                for (Map.Entry<String, CustomFieldData> entry : featureDetail.getAttributes().entrySet()) {
                    final String fieldName = entry.getKey();
                    final CustomFieldData field = entry.getValue();
                    // Each field is turned into a plain value by its definition's type, so the
                    // script receives values rather than CustomFieldData objects; a null cache
                    // result leaves the method returning null.
                    customFormValues.put(fieldName, field.getAttributeDefinition().getBaseAbstractType().toUnescapedValue(field));
                }
                featureDetailsJson = JsonUtils.getSharedObjectMapper().writeValueAsString(customFormValues);
            }
        } catch (JsonProcessingException e) {
            LogUtils.e("Error retrieving feature", e);
        }
        return featureDetailsJson;
    }

    public static Pair<String, String> extractAssetUidAttribute(final String urlString) {
        try {
            final URL url = new URL(urlString);
            final String query = url.getQuery();
            if (query == null) return null;
            // Only the first parameter is ever examined, because both branches return: for the
            // query "uid=42&x=1" the result is ("uid", "42"), and for "flag&uid=42" it is null.
            for (String param : query.split("&")) {
                // The limit of 2 keeps any further '=' in the value, so "a=b=c" yields ("a",
                // "b=c"); an empty query splits to one empty string and yields null.
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    return new Pair<String, String>(keyValue[0], keyValue[1]);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            // A malformed URL lands here; it is logged and null is returned, so getFeatureDetail
            // falls back to the URL-only cache.
            LogUtils.e("Error parsing query parameters", e);
        }
        return null;
    }
    /**
     * Retrieves a replica item by its url as JSON
     */
    public String getReplicaItem(String replicaItemUrl) {
        try {
            ReplicaItem replicaItem = ReplicaItem.findByUrl(replicaItemUrl);
            if (replicaItem == null) {
                return null;
            }
            return JsonUtils.getSharedObjectMapper().writeValueAsString(replicaItem);
        } catch (JsonProcessingException e) {
            LogUtils.e("Error retrieving feature", e);
        }
        return null;
    }
    /**
     * JS support
     * 
     * @param id user id
     * @return null or UserJson instance
     */

    public String getUser(long id) {
        try {
            UserData userData = ConfigData.users.get(id);
            if (userData == null) {
                return null;
            }
            final UserJson json = new UserJson(userData);
            return JsonUtils.getSharedObjectMapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            LogUtils.e("Error retrieving user", e);
        }
        return null;
    }
    /**
     * Wrapper for JS part to ask global parameters directly via Java
     * @param key global parameter key
     * @return value of the matching global parameter
     */
    public String getGlobalParameter(String key) {
        GlobalParameterData globalParameterData = ConfigData.getGlobalParameter(null, key);
        if (globalParameterData == null) {
            return null;
        }
        return globalParameterData.getVal();
    }
    /**
     * Returns local replica items based on the query string
     */
    public String findReplicaItems(String replicaItemQueryUrl, boolean exact) {
        try {
            List<ReplicaItem> replicaItems = ReplicaItem.findByQueryUrl(replicaItemQueryUrl, exact);
            if (replicaItems == null) {
                return null;
            }
            return JsonUtils.getSharedObjectMapper().writeValueAsString(replicaItems);
        } catch (JsonProcessingException e) {
            LogUtils.e("Error retrieving feature", e);
        }
        return null;
    }

    /**
     * Retrieves a form by form id, or by form type when no id is given,
     * then builds a custom data set for the form
     */
    public String getFormData(final String formType, final long formId) {
        String resultJson = null;
        FormData formData = null;
        // A non-zero id wins and only matches a form in COMPLETE status; the form type is used
        // only when the id is 0, and if both are missing the result is null.
        if (formId != 0) {
            formData = FormData.findByIdAndStatus(formId, BaseDomainItem.Status.COMPLETE);
        } else if (formType != null) {
            formData = FormData.findByFormType(formType);
        }
        if (formData != null) {
            // Stored attributes are fetched with the form's own id and status, and their
            // definitions come from the form definition, keyed by definition id.
            final Map<Long, FormAttributeData> attributes = FormAttributeData.findByFormIdAndStatus(formData.getId(), formData.getStatus());
            final Map<Long, AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitionMapById(formData.getFormDefinitionId());
            final Map<String, Object> customFormValues = new LinkedHashMap<>();
            for (Map.Entry<Long, FormAttributeData> entry : attributes.entrySet()) {
                final AttributeDefinition attributeDefinition = attributeDefinitions.get(entry.getKey());
                // The stored string is first parsed into the type's in-memory value and then
                // turned back into a plain value, so the JSON keyed by column name carries the
                // same shape of value as getFeatureDetail.
                final Serializable internalInMemoryRepresentation = attributeDefinition.getBaseAbstractType().fromStringJsonField(attributeDefinition, entry.getValue().getValue());
                final CustomFieldData customFieldData = new CustomFieldData(attributeDefinition, internalInMemoryRepresentation);
                final Object value = attributeDefinition.getBaseAbstractType().toUnescapedValue(customFieldData);
                customFormValues.put(attributeDefinition.getColumnName(), value);
            }
            try {
                resultJson = JsonUtils.getSharedObjectMapper().writeValueAsString(customFormValues);
            } catch (JsonProcessingException e) {
                LogUtils.e("Error executing getFormData", e);
            }
        }
        return resultJson;
    }
    /**
     * Allows executing 3rd party rest queries.
     */
    public String executeRestRequest(String url, String headers, String body, String method) {
        String resultJson = null;
        try {
            JsonFactory jsonFactory = new JsonFactory();
            // The headers argument must be a JSON object whose values are lists of strings, for
            // example {"Accept": ["application/json"]}; each list item is added as a separate
            // header value.
            JsonParser jsonParser = jsonFactory.createParser(headers);
            ObjectReader reader = JsonUtils.getSharedObjectMapper().reader();

            HashMap<String, List<String>> headersMap = reader.readValue(jsonParser,
                HashMap.class);
            HttpHeaders httpHeaders = new HttpHeaders();
            for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
                for (String value : entry.getValue()) {
                    httpHeaders.add(entry.getKey(), value);
                }
            }
            HttpEntity<?> httpEntity = new HttpEntity<>(body, httpHeaders);

            StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
            stringHttpMessageConverter.setWriteAcceptCharset(false); //Otherwise an Accept-Charset header is added automatically
            LogUtils.i("URL for rest service request: " + url);
            // The request uses a minimal template with only the string converter, so the body is
            // sent as given and the response is read as a String; the two timeouts are 10 000 and
            // 120 000 milliseconds.
            RestTemplate restTemplate = HttpWebServiceTask.getRestTemplateMinimal(
                10 * 1000,
                120 * 1000,
                Collections.singletonList((HttpMessageConverter) stringHttpMessageConverter)
            );
            // The method string is turned into an HttpMethod by name, so it must match a constant
            // such as GET or POST.
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.valueOf(method), httpEntity, String.class);
            LogUtils.i("Response from server for FieldTypeJavaScript request: " + response.getStatusCode());
            // On success the whole response entity is serialized to JSON and returned to the
            // script.
            resultJson = JsonUtils.getSharedObjectMapper().writeValueAsString(response);
        } catch (JsonProcessingException e) {
            LogUtils.e("Error executing rest request", e);
        } catch (IOException e) {
            LogUtils.e("Error executing rest request", e);
        } catch (HttpStatusCodeException hsce) {
            // An error status from the server is returned as a RequestResponse, so the script
            // still receives statusCodeValue and body, for example a 404 with the server's error
            // text.
            final RequestResponse requestResponse = new RequestResponse(hsce.getRawStatusCode(), hsce.getResponseBodyAsString());
            try {
                resultJson = JsonUtils.getSharedObjectMapper().writeValueAsString(requestResponse);
            } catch (JsonProcessingException e) {
                LogUtils.e("Really shouldn't happen", e);
                resultJson = "{\"error\": \"Error serializing client error response to JSON, check client logs\"}";
            }
            LogUtils.e("Error executing rest request", hsce);
        } catch (ResourceAccessException rae) {
            // A connection or I/O failure is reported only as status 503, with no body field.
            resultJson = "{\"statusCodeValue\":" + HttpStatus.SERVICE_UNAVAILABLE.value() + "}";
            LogUtils.e("Error executing rest request", rae);
        } catch (Exception e) {
            // Any other failure is logged and the method returns null.
            LogUtils.e("Error executing rest request", e);
        }
        return resultJson;
    }

    /**
     * Returns the current TokenManager token
     */
    public String getToken() {
        Credentials credentials = State.getInstance().getCredentials();
        String token = null;
        try {
            // The token comes from the current State credentials; any exception is logged and the
            // script gets null.
            token = TokenManager.getInstance().getToken(credentials);
        } catch (Exception e) {
            LogUtils.e("ScriptCallback - error when getting Token!", e);
        }
        return token;
    }

    /**
     * Projects the given geometry JSON to the given spatial reference
     */
    public String project(String geometry, int outSRID) {
        // The geometry JSON is parsed, projected to the spatial reference built from outSRID, and
        // formatted back to JSON.
        MapGeometry inputGeometry = MapGeometry.parseJsonGeometry(geometry);
        MapGeometry projectedGeometry = BaseMapUtils.getInstance().project(
            inputGeometry,
            SpatialReference.create(outSRID));
        return projectedGeometry.formatJsonGeometry();
    }

    /**
     * Put data to script cache
     */
    public void cachePut(String key, String value) {
        // Because the map is a ConcurrentHashMap, a null key or null value throws
        // NullPointerException here.
        scriptCache.put(key, value);
    }
    /**
     * Retrieve data from script cache.
     */
    public String cacheGet(String key) {
        return scriptCache.get(key);
    }
    /**
     * Removes matching or the whole cache
     */
    public String cacheRemove(String key) {
        // Passing null empties the whole cache; otherwise the removed value, or null if the key
        // was absent, is returned.
        if (key == null) {
            scriptCache.clear();
            return null;
        }
        return scriptCache.remove(key);
    }
    /**
     * Triggers a sync task
     * @param taskSetName name of the SyncTaskSet, WORK when empty or unknown
     * @return sync status code
     */
    public String triggerSync(String taskSetName, boolean foreground) {
        // Offline is reported before anything else, so no task set is resolved and no sync is
        // started.
        if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
            return "NETWORK_OFFLINE";
        }
        SyncService.SyncTaskSet taskSet = SyncService.SyncTaskSet.WORK;
        if (!StringUtils.isNullOrEmpty(taskSetName)) {
            try {
                // valueOf needs the exact constant name, case included; an unknown name is logged
                // and WORK is kept.
                taskSet = SyncService.SyncTaskSet.valueOf(taskSetName);
            } catch (IllegalArgumentException iae) {
                LogUtils.e("JavaScript: Failed to get SyncTaskSet from string, defaulting to WORK instead:" + taskSetName, iae);
            }
        }
        try {
            // manualSync throwing SyncInProgressException is reported as a status string rather
            // than an error, so the script can tell a running sync from a new one.
            SyncManager.getInstance().manualSync(taskSet, foreground);
            return "SYNC_STARTED";
        } catch (SyncInProgressException e) {
            return "SYNC_ALREADY_IN_PROGRESS";
        }
    }
    /**
     * Get the date of last sync
     * @return last sync time in millis, 0 if none, -1 if the sync lock could not be obtained
     */
    public long getLastSyncDateMillis() {
        // The lock is only taken and released at once as a check; if it cannot be taken, -1 is
        // returned and no date is read.
        if (SyncManager.getInstance().requestLock(false)) {
            SyncManager.getInstance().releaseLock();
            long lastSyncOfAnyKind = State.getInstance().getLastSyncDateMillis();
            // A time recorded in State wins; only when it is 0 or less is the stored last sync
            // date of the current user looked up, giving 0 when there is none.
            if (lastSyncOfAnyKind > 0) {
                return lastSyncOfAnyKind;
            }
            Date date = WorkData.queryLastSyncDate(State.getInstance().getCurrentUserId());
            return date != null ? date.getTime() : 0;
        } else {
            return -1; //Lock not obtained
        }
    }

    /**
     * Blocks the calling thread for the given time; an interruption ends the wait early and is not
     * reported to the script.
     */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Carries an error status and body for executeRestRequest, so a failed request still
     * serializes to JSON with statusCodeValue and body; the no-argument constructor and chained
     * setters allow building or reading it as a bean.
     */
    public static class RequestResponse {

        private int statusCodeValue;
        private String body;

        public RequestResponse() {
        }

        public RequestResponse(final int statusCodeValue, final String body) {
            this.statusCodeValue = statusCodeValue;
            this.body = body;
        }

        public int getStatusCodeValue() {
            return statusCodeValue;
        }

        public RequestResponse setStatusCodeValue(int statusCodeValue) {
            this.statusCodeValue = statusCodeValue;
            return this;
        }

        public String getBody() {
            return body;
        }

        public RequestResponse setBody(String body) {
            this.body = body;
            return this;
        }
    }
}
