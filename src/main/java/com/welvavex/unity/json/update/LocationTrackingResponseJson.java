/*
 * Marks a location tracking response as a JSON object of its own data type and checks it only by
 * the rules of its JsonObject base, reporting any missing fields through one
 * DataValidationException.
 */
package com.welvavex.unity.json.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(value = { "valid", "jsonDataType" }, ignoreUnknown = true)
public class LocationTrackingResponseJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.LOCATION_TRACKING_RESPONSE;
    }

    @Override
    public void validate() throws DataValidationException {
        List<String> missingFields = new ArrayList<String>();
        // Missing fields from the base class are collected and rethrown under this object, so the
        // exception names this response; with none, validate returns normally.
        try {
            super.validate();
        } catch (DataValidationException e) {
            missingFields.addAll(e.getMissingFields());
        }
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }
}
