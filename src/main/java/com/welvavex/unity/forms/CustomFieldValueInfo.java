/*
 * Wraps a DomainValue and exposes its description and id as display text. It also carries a map
 * from a String key to a map of values, each mapping to a set of RelationshipData.
 */
package com.welvavex.unity.forms;

import com.welvavex.unity.db.config.RelationshipData;
import com.welvavex.unity.model.forms.DomainValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CustomFieldValueInfo implements Serializable {
    private static final long serialVersionUID = -1;

    private final DomainValue domainValue;
    private final Map<String, Map<Serializable, Set<RelationshipData>>> filteredFieldValues;

    public CustomFieldValueInfo(DomainValue domainValue) {
        // The single-argument form supplies a new, empty, mutable HashMap.
        this(domainValue, new HashMap<String, Map<Serializable, Set<RelationshipData>>>());
    }

    public CustomFieldValueInfo(DomainValue domainValue, Map<String, Map<Serializable, Set<RelationshipData>>> filteredFieldValues) {
        this.domainValue = domainValue;
        this.filteredFieldValues = filteredFieldValues;
    }

    public String getDisplayValue() {
        return domainValue.getDescription();
    }

    public String getDisplayCode() {
        // Calls toString on the id, so a null id would throw here.
        return domainValue.getId().toString();
    }

    public DomainValue getDomainValue() {
        return domainValue;
    }

    public Map<String, Map<Serializable, Set<RelationshipData>>> getFilteredFieldValues() {
        return filteredFieldValues;
    }
}
