package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.util.android.JsonUtils;

import java.io.Serializable;

/**
 * Abstract type base class that uses JSON as the storage mechanism.
 *
 */
public abstract class BaseJsonType extends BaseAbstractType {

    @Override
    public String fromSyncObject(AttributeDefinition attributeDefinition, Serializable value) {
        return jsonStringFromObject(attributeDefinition, value);
    }

    /**
     * Create the JSON string representation of the given object.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param value the object.
     *
     * @return the JSON string representation of the given object.
     */
    protected static String jsonStringFromObject(AttributeDefinition attributeDefinition,
            Serializable value) {
        // A String is taken to be JSON already, as read from the database. It is returned
        // unchanged, since serializing it again would wrap it in quotes.
        if (value instanceof String) { // case for pulling from database then sending to UI
            return (String) value;
        } else if (value != null) {
            try {
                // Other values are serialized with a fresh mapper. Failures are logged and yield
                // null instead of throwing.
                return JsonUtils.getSharedObjectMapper().writeValueAsString(value);
            } catch (JsonProcessingException e) {
                LogUtils.w("Failed to write FieldTypeJson collection to String: " + value, e);
                return null;
            }
        }
        return null;
    }
}
