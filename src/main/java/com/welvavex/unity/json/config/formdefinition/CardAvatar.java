package com.welvavex.unity.json.config.formdefinition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;

/**
 * The avatar of a card: the column whose value picks the avatar's text (valueMap) and colour
 * (colorMap), both keyed by the value's id as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardAvatar implements Serializable {
    private static final long serialVersionUID = 1L;

    private String columnName;
    private Map<String, String> valueMap;
    private Map<String, String> colorMap;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }

    public void setValueMap(Map<String, String> valueMap) {
        this.valueMap = valueMap;
    }

    public Map<String, String> getColorMap() {
        return colorMap;
    }

    public void setColorMap(Map<String, String> colorMap) {
        this.colorMap = colorMap;
    }
}
