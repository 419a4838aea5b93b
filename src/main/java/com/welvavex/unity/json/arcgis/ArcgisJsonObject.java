/*
 * Base type for ArcGIS JSON payloads that can also carry a service error object; isError reports
 * whether one has been set.
 */
package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.unity.json.JsonObject;
import com.welvavex.unity.map.json.EsriErrorJson;

/**
 * Jackson skips properties that have no matching member here instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ArcgisJsonObject extends JsonObject
{
    private static final long serialVersionUID = 1684024307915325760L;

    /**
     * Null, unless member value contains valid Arcgis/Riverpage error.
     */
    private EsriErrorJson _error;

    public boolean isError()
    {
        return _error != null;
    }

    public EsriErrorJson getError()
    {
        return _error;
    }

    public void setError(final EsriErrorJson error)
    {
        _error = error;
    }
}
