/*
 * A saved filter holding applied filter items keyed by string, the domain item classification id
 * it belongs to, and a name. The setters return this so they can be chained, and the class is
 * Serializable so it can be stored inside AppFilter's saved filters map.
 */
package com.welvavex.unity.json.config;

import java.io.Serializable;
import java.util.Map;

public class Filter implements Serializable {

    private static final long serialVersionUID = 741931144796848050L;
    private Map<String, FilterItem> appliedFilters;
    private Long domainItemClassificationId;
    private String name;

    public Map<String, FilterItem> getAppliedFilters() {
        return appliedFilters;
    }

    public Filter setAppliedFilters(Map<String, FilterItem> appliedFilters) {
        this.appliedFilters = appliedFilters;
        return this;
    }

    public Long getDomainItemClassificationId() {
        return domainItemClassificationId;
    }

    public Filter setDomainItemClassificationId(Long domainItemClassificationId) {
        this.domainItemClassificationId = domainItemClassificationId;
        return this;
    }

    public String getName() {
        return name;
    }

    public Filter setName(String name) {
        this.name = name;
        return this;
    }

}
