package com.welvavex.unity.json.config.formdefinition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.Platform;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * One property shown on a card: the string key that formats it and the columns whose values fill
 * the key's arguments in order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private List<Object> values;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    /**
     * The key's text with the column values as its arguments; dates of the date keys are formatted
     * here. Empty when no value is set, so the card leaves that text out (the card helper appends
     * the result as it is). A key that names no string shows the values joined by spaces.
     */
    public String getLocalisedText(Object[] columnValues) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < columnValues.length; i++) {
            if (columnValues[i] instanceof Date) {
                DateFormat format = "single_field_date_only".equals(key) ? DateFormat.getDateInstance()
                        : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                columnValues[i] = format.format((Date) columnValues[i]);
            }
            if (columnValues[i] != null && !columnValues[i].toString().isEmpty()) {
                joined.append(joined.length() > 0 ? " " : "").append(columnValues[i]);
            }
        }
        if (joined.length() == 0) {
            return "";
        }
        Platform platform = Platform.getInstance();
        int id = key == null ? 0 : platform.getIdentifier(key, "string", platform.getPackageName());
        return id == 0 ? joined.toString() : platform.getString(id, columnValues);
    }
}
