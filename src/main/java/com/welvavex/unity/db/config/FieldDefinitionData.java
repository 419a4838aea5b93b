/*
 * Holds one field's definition for a feature layer (name, alias, type string, length, nullable,
 * editable and sort order), identified by the pair of layer URL and field name. The numeric field
 * type is not stored. getFieldType converts it from the type string on first use and caches it in
 * a transient field, where -1 means not yet computed. readObject restores that marker after
 * deserialization.
 */
package com.welvavex.unity.db.config;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.map.BaseMapUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Off-line unchanging data about a field defined for a feature layer.
 *
 * Immutable.
 */
public class FieldDefinitionData implements Serializable
{
    private static final long serialVersionUID = (long) -1;

    private final String featureLayerUrl;
    private final String name;
    private final String alias;
    private final String fieldTypeStr;
    private final int length;
    private final boolean nullable;
    private final boolean editable;
    private final int sortOrder;

    /**
     * The -1 initializer runs only on construction. Deserialization skips it and would leave 0,
     * which is why readObject sets -1 again.
     */
    private transient int fieldType = -1;

    public FieldDefinitionData(String featureLayerUrl, String name, String alias, String fieldTypeStr, int length,
                               boolean nullable, boolean editable, int sortOrder)
    {
        this.featureLayerUrl = featureLayerUrl;
        this.name = name;
        this.alias = alias;
        this.fieldTypeStr = fieldTypeStr;
        this.length = length;
        this.nullable = nullable;
        this.editable = editable;
        this.sortOrder = sortOrder;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Without this reset the cache would hold 0 after deserialization, and getFieldType would
        // return 0 instead of converting the type string.
        this.fieldType = -1;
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

        FieldDefinitionData that = (FieldDefinitionData) o;

        if (!this.featureLayerUrl.equals(that.featureLayerUrl))
        {
            return false;
        }
        return this.name.equals(that.name);
    }

    @Override
    public int hashCode()
    {
        int result = this.featureLayerUrl.hashCode();
        result = 31 * result + this.name.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return LogUtils.toString(this.name, this.featureLayerUrl);
    }

    public String getFeatureLayerUrl()
    {
        return featureLayerUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getFieldTypeStr()
    {
        return fieldTypeStr;
    }

    public int getFieldType()
    {
        if (this.fieldType == -1)
        {
            // If the conversion itself returns -1, nothing is cached and the conversion runs again
            // on every call.
            this.fieldType = BaseMapUtils.toEsriFieldType(this.fieldTypeStr);
        }
        return this.fieldType;
    }

    public int getLength()
    {
        return length;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }
}
