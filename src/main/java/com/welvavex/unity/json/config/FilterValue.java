package com.welvavex.unity.json.config;

import java.io.Serializable;

/**
 * A filter value constitutes of values that are displayed to user and the actual value to be sent to server.
 * Example:
 * {"label":"Last 30 days","value":"0"},{"label":"Previous Day","value":"1"}
 */
public class FilterValue implements Serializable
{
    /**
     * Keep this value fixed, because a changed value makes earlier serialized filter values fail
     * to deserialize.
     */
    private static final long serialVersionUID = -5463244973634173581L;

    /**
     * Value that is displayed to user
     */
    private String label;

    /**
     * Actual value used
     */
    private String value;

    public String getLabel()
    {
        return label;
    }

    /**
     * Returns this so label and value can be set in one chained expression.
     */
    public FilterValue setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public FilterValue setValue(String value)
    {
        this.value = value;
        return this;
    }
}
