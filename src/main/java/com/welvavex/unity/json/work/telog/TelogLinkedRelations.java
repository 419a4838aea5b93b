package com.welvavex.unity.json.work.telog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * One block of the linked part of an include response. relationKeys names the properties of a
 * data model whose values, joined by "|", form a key of relations; each relation lists the ids of
 * the related entries of models.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelogLinkedRelations<T> {

    private List<String> relationKeys;

    private Map<String, List<String>> relations;

    private Map<String, T> models;

    public List<String> getRelationKeys() {
        return relationKeys;
    }

    public Map<String, List<String>> getRelations() {
        return relations;
    }

    public Map<String, T> getModels() {
        return models;
    }
}
