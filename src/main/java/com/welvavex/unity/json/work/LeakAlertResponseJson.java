package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One leak alert of the external domain items server: every JSON property is kept in values, in
 * arrival order.
 */
public class LeakAlertResponseJson implements Serializable {

    private static final long serialVersionUID = -1L;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * The list of alerts a pull returns.
     */
    public static class LeakAlertResponseJsonList extends ArrayList<LeakAlertResponseJson> {
        private static final long serialVersionUID = -1L;
    }
}
