package com.welvavex.unity.map.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

// Jackson ignores the "valid" and "jsonDataType" properties as well as any unknown ones
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType" })
public class EsriErrorJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    // The code defaults to -1 and the message to null. validate() never checks either, so an error
    // with neither field set still passes.
    private int code = -1;
    private String message = null;

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.ESRI_ERROR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate() throws DataValidationException {
        // This collects the superclass's missing fields so that one exception, raised with this
        // object as its source, lists them all.
        final List<String> missingFields = new ArrayList<String>();

        try {
            super.validate();
        }
        catch (final DataValidationException dve) {
            missingFields.addAll(dve.getMissingFields());
        }

        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    @Override
    public String toString() {
        // The message can be null and still goes to LogUtils as it is.
        return LogUtils.toString(code, message);
    }

    // *** Accessors and Mutators ****************************************************************

    /**
     * Returns the error code of this JSON object.
     *
     * @return the error code of this JSON object
     *
     * @see #setCode(int)
     */
    public int getCode() {
        return code;
    }

    /**
     * Sets the error code of this JSON object to {@code code}.
     *
     * @param code
     *     The error code of this JSON object to {@code code}
     *
     * @see #getCode()
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Returns the error message of this JSON object.
     *
     * @return the error message of this JSON object
     *
     * @see #setMessage(String)
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the error message of this JSON object to {@code message}.
     *
     * @param message
     *     The error message of this JSON object to {@code message}
     *
     * @see #getMessage()
     */
    public void setMessage(String message) {
        this.message = message;
    }

}
