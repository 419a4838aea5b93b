/*
 * Builds a push request from a map of work orders keyed by ID. The map's values are serialized as
 * workOrders, while the map itself stays out of the JSON and serves lookups by ID.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.unity.json.JsonObject;

import java.util.Collection;
import java.util.Map;

@JsonIgnoreProperties(value = { "valid", "jsonDataType" }, ignoreUnknown = true)
public class PushRequestJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    private final Collection<WorkOrderJson> workOrderPushRequestItems;

    // Not serialized; keeps the work order JSON objects by ID
    @JsonIgnore
    private final Map<Long,WorkOrderJson> workOrderJsonMap;

    public PushRequestJson(Map<Long,WorkOrderJson> workOrderPushRequestItems) {
        this.workOrderJsonMap = workOrderPushRequestItems;
        // values() is a view backed by the map, so work orders later added to or removed from the
        // map show up in the serialized collection. A null map fails here.
        this.workOrderPushRequestItems = workOrderPushRequestItems.values();
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.PUSH_REQUEST;
    }

    public Collection<WorkOrderJson> getWorkOrders() {
        return workOrderPushRequestItems;
    }

    public Map<Long,WorkOrderJson> getWorkOrderJsonMap() {
        return workOrderJsonMap;
    }
}
