/*
 * Holds an ArcGIS spatial reference identified either by a numeric wkid or by a well-known-text
 * string. Setting the text forces the wkid to 0, and validate accepts the object once either one
 * is present. Equality, hashing and logging rest on the wkid alone, so two references with
 * different text but the same wkid compare equal.
 */
package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType" })
public class SpatialReferenceJson extends JsonObject
{
    private static final long serialVersionUID = -1L;

    // -1 means no wkid; validate reports wkid/wkt only while this is still -1 and no text is set.
    private int _wkid = -1;
    private String _wkt = null;

    public void setWkt(final String wkt)
    {
        // When JSON carries both keys, the wkid ends up 0 if this setter runs after setWkid.
        this._wkt = wkt;
        // Custom wkts carry a wkid of 0.
        this._wkid = 0;
    }

    public String getWkt()
    {
        return _wkt;
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType()
    {
        return IJsonObject.JsonDataType.ARCGIS_SPATIAL_REFERENCE;
    }

    @Override
    public void validate() throws DataValidationException
    {
        final List<String> missingFields = new ArrayList<String>();

        try
        {
            super.validate();
        }
        catch (final DataValidationException e)
        {
            missingFields.addAll(e.getMissingFields());
        }

        if (_wkid == -1 && _wkt == null) missingFields.add("wkid/wkt");

        if (!missingFields.isEmpty()) throw new DataValidationException(this, missingFields);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SpatialReferenceJson that = (SpatialReferenceJson) o;

        if (this._wkid != that._wkid) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Returning the wkid itself keeps hashCode consistent with equals, which compares only the
        // wkid.
        return _wkid;
    }

    @Override
    public String toString()
    {
        return LogUtils.toStringWithValidId(_wkid, null);
    }

    public int getWkid()
    {
        return _wkid;
    }

    public void setWkid(final int wkid)
    {
        _wkid = wkid;
    }

}
