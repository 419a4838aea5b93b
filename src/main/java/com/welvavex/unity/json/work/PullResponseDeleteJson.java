/*
 * Tags a deleted item in a pull response with its own data type. Its fields and validation come
 * from SimpleJsonObject, and description is left out of the JSON.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.unity.json.SimpleJsonObject;

@JsonIgnoreProperties(value = { "valid", "description", "jsonDataType" }, ignoreUnknown = true)
public class PullResponseDeleteJson extends SimpleJsonObject {

    private static final long serialVersionUID = -1L;

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.PULL_RESPONSE_DELETE_ITEM;
    }
}
