/*
 * Defines the contract for model objects handled as JSON: each reports its kind from a fixed set
 * of categories and can check that its mandatory fields are set. Callers can use the kind tag to
 * tell implementations apart without inspecting the JSON itself. They can call validate before
 * relying on the object's contents.
 */
package com.welvavex.common.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.common.util.DataValidationException;

public interface IJsonObject {
    
    /**
     * Jackson skips this getter, so the kind tag is never written into serialized output and each
     * implementation must supply it itself.
     */
    @JsonIgnore
    JsonDataType getJsonDataType();
    
    /**
     * UNKNOWN gives a value for objects that match none of the listed kinds.
     */
    enum JsonDataType {
        USER_GROUP,
        ACTION,
        ADDRESS,
        ARCGIS_DRAWING_INFO,
        ARCGIS_DOCUMENT_INFO,
        ARCGIS_EXTENT,
        ARCGIS_FEATURE_LAYER_DEF,
        ARCGIS_SPATIAL_REFERENCE,
        ARTIFACT,
        ATTRIBUTE_DEFINITION,
        ATTRIBUTE_DISPLAY_GROUP,
        CHILD_WORK_ORDER,
        DOMAIN,
        DOMAIN_ITEM,
        DOMAIN_ITEM_CLASSIFICATION,
        CATEGORY,
        CATEGORY_VALUE,
        FORM_DEFINITION,
        FORM,
        GLOBAL_PARAMETER,
        LOCATION_TRACKING_RESPONSE,
        MAP_LAYER,
        MAP_LAYER_SELECTOR,
        MODULE,
        MODULE_ICON,
        NTRIP_SERVER,
        ORGANISATION,
        POSITIONING_CONFIG,
        PULL_REQUEST_ITEM,
        PULL_REQUEST,
        PULL_RESPONSE_DELETE_ITEM,
        PULL_RESPONSE,
        TELOG_SITES_PULL_RESPONSE,
        TELOG_SITES_AND_GROUPS_PULL_RESPONSE,
        TELOG_GROUPS_PULL_RESPONSE,
        PUSH_REQUEST_ADDRESS,
        PUSH_REQUEST_CHILD_WORK_ORDER,
        PUSH_REQUEST_FORM,
        PUSH_REQUEST,
        PUSH_REQUEST_WORK_ORDER,
        PUSH_RESPONSE,
        RELATIONSHIP,
        SCRIPT,
        SCRIPT_CHAIN,
        STATUS_STAGE,
        USER,
        WORKFLOW,
        WORK_ORDER,
        WORK_ORDER_STATUS,
        WORK_ORDER_TYPE,
        ESRI_ERROR,
        ESRI_FEATURE,
        ESRI_FEATURE_QUERY,
        ARCGIS_TILED_LAYER_DEF,
        ATTACHMENT_CONFIG,
        LEAK_ALERTS_PULL_RESPONSE,
        UNKNOWN
    }

    /**
     * Ensure that any mandatory fields have non-null values.
     * 
     * @throws DataValidationException
     *             if a mandatory value is not set
     */
    void validate() throws DataValidationException;

}
