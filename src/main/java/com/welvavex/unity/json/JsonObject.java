/*
 * Abstract base for JSON model objects: validate accepts everything unless a subclass overrides
 * it, and each concrete subclass must report its JsonDataType.
 */
package com.welvavex.unity.json;

import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;

import java.io.Serializable;

public abstract class JsonObject implements Serializable, IJsonObject {

    private static final long serialVersionUID = -1L;
    
    @Override
    public void validate() throws DataValidationException {
        // do nothing
    }
    
    public abstract IJsonObject.JsonDataType getJsonDataType();
}
