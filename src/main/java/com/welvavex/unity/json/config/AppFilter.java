/*
 * Serializable holder for the default filter name per domain item classification id and for saved
 * Filter objects keyed by string id, converted to and from JSON with the shared ObjectMapper. The
 * setters return this so they can be chained. Neither conversion throws: toJson logs and returns
 * null, while fromString returns null for a null input and logs and returns null on a parse error.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AppFilter implements Serializable {

    private static final long serialVersionUID = -6389336949685508855L;
    private HashMap<Long, String> defaultFilterByDomainItemClassificationId;
    private HashMap<String, Filter> savedFiltersById;

    public Map<Long, String> getDefaultFilterByDomainItemClassificationId() {
        return defaultFilterByDomainItemClassificationId;
    }

    public AppFilter setDefaultFilterByDomainItemClassificationId(HashMap<Long,
            String> defaultFilterByDomainItemClassificationId) {
        this.defaultFilterByDomainItemClassificationId = defaultFilterByDomainItemClassificationId;
        return this;
    }

    public Map<String, Filter> getSavedFiltersById() {
        return savedFiltersById;
    }

    public AppFilter setSavedFiltersById(HashMap<String, Filter> savedFiltersById) {
        this.savedFiltersById = savedFiltersById;
        return this;
    }

    /**
     * Returns null when Jackson cannot write the object, so callers must check the result before
     * storing it.
     */
    public String toJson() {
        try {
            return JsonUtils.getSharedObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LogUtils.e("Failed to write app filter config to string: " + this, e);
            return null;
        }
    }

    /**
     * A null input skips parsing entirely; a parse failure logs the whole input string and also
     * yields null.
     */
    public static AppFilter fromString(String appFilterString) {
        AppFilter result = null;
        if (appFilterString != null) {
            try {
                result = JsonUtils.getSharedObjectMapper().readValue(appFilterString, AppFilter.class);
            } catch (IOException e) {
                LogUtils.e("Failed to parse app filter config from string: " + appFilterString, e);
            }
        }
        return result;
    }

}
