// Stand-in for the map SDK's RelationshipInfo: one relationship of a feature layer, from its service JSON.
package com.esri.arcgisruntime.arcgisservices;

import com.fasterxml.jackson.databind.JsonNode;

public final class RelationshipInfo {
    private final long id;
    private final String name;
    private final long relatedTableId;
    private final String keyField;
    private final RelationshipRole role;

    RelationshipInfo(JsonNode json) {
        id = json.path("id").asLong();
        name = json.path("name").asText(null);
        relatedTableId = json.path("relatedTableId").asLong();
        keyField = json.path("keyField").asText(null);
        String r = json.path("role").asText("");
        role = r.endsWith("Origin") ? RelationshipRole.ORIGIN
                : r.endsWith("Destination") ? RelationshipRole.DESTINATION : RelationshipRole.UNKNOWN;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getRelatedTableId() {
        return relatedTableId;
    }

    public String getKeyField() {
        return keyField;
    }

    public RelationshipRole getRole() {
        return role;
    }
}
