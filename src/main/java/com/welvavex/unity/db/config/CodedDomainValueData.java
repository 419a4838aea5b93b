/*
 * Maps one coded key of a feature layer field to its display value, as an immutable serializable
 * record. Equality and hashing cover the layer URL, field name and key but not the value, so two
 * entries for the same key with different text count as the same.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

/**
 * Off-line unchanging data about an feature layer domain value.
 *
 * Immutable.
 */
public class CodedDomainValueData implements Serializable
{
    private static final long serialVersionUID = (long) -1;

    private final String featureLayerUrl;
    private final String fieldName;
    /**
     * Typed as Serializable so any key type can be stored. Equality relies on the key's own
     * equals, so an Integer 2 and a Long 2 do not match.
     */
    private final Serializable key;
    private final String value;

    public CodedDomainValueData(String featureLayerUrl, String fieldName, Serializable key, String value)
    {
        this.featureLayerUrl = featureLayerUrl;
        this.fieldName = fieldName;
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        CodedDomainValueData that = (CodedDomainValueData) o;

        if (!this.featureLayerUrl.equals(that.featureLayerUrl))
        {
            return false;
        }
        if (!this.fieldName.equals(that.fieldName))
        {
            return false;
        }
        return this.key.equals(that.key);
    }

    @Override
    public int hashCode()
    {
        int result = this.featureLayerUrl.hashCode();
        result = 31 * result + this.fieldName.hashCode();
        result = 31 * result + this.key.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // Quotes the field name and appends the key, so field STATUS with key 2 prints as 'STATUS'
        // 2.
        return '\'' + this.fieldName + '\'' + ' ' + this.key;
    }

    public String getFeatureLayerUrl()
    {
        return featureLayerUrl;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public Serializable getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
