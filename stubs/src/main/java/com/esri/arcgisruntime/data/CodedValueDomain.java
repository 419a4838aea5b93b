// Stand-in for the map SDK's CodedValueDomain.
package com.esri.arcgisruntime.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CodedValueDomain extends Domain {
    private final List<CodedValue> codedValues = new ArrayList<>();

    CodedValueDomain(JsonNode json, Field.Type type) {
        super(json.path("name").asText(null));
        for (JsonNode v : json.path("codedValues")) {
            codedValues.add(new CodedValue(Field.value(v.get("code"), type), v.path("name").asText(null)));
        }
    }

    public List<CodedValue> getCodedValues() {
        return Collections.unmodifiableList(codedValues);
    }
}
