package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.unity.json.JsonObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ArcgisJsonObject extends JsonObject
{
    private static final long serialVersionUID = 1684024307915325760L;

    /**
     * Null, unless member value contains valid Arcgis/Riverpage error.
     */
    private ErrorJson _error;

    /**
     * True only when an error body was deserialized or set; the other members of the response are
     * then not expected to be filled.
     */
    public boolean isError()
    {
        return _error != null;
    }

    public ErrorJson getError()
    {
        return _error;
    }

    public void setError(final ErrorJson error)
    {
        _error = error;
    }
}
