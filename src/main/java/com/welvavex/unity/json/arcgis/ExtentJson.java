/*
 * Holds a rectangular map extent, made of minimum and maximum x and y plus a spatial reference,
 * read from ArcGIS JSON. fromJson parses a string with the shared Jackson mapper. validate first
 * checks the nested spatial reference, then reports every unset coordinate and a missing reference
 * together in one DataValidationException. equals and hashCode use the same five fields, so two
 * extents match only when all coordinates and the reference agree.
 */
package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The valid and jsonDataType bean properties are left out of serialized output and ignored on
 * input.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType" })
public class ExtentJson extends JsonObject
{
    private static final long serialVersionUID = -1L;

    public static ExtentJson fromJson(final String json)
    {
        ExtentJson retval = null;

        try
        {
            retval = JsonUtils.getSharedObjectMapper().readValue(json, ExtentJson.class);
        }
        catch (final IOException e)
        {
            // A malformed or mismatched string is logged, and the method returns null instead of
            // throwing, so callers must check for null.
            LogUtils.e("Error parsing extent json: " + e.getMessage(), e);
        }
        return retval;
    }

    private double _xmin = -1;
    private double _ymin = -1;
    private double _xmax = -1;
    private double _ymax = -1;
    private SpatialReferenceJson _spatialReference;

    public ExtentJson()
    {

    }

    // Leaves the spatial reference null, so validate fails until setSpatialReference is called.
    public ExtentJson(final double xmin, final double ymin, final double xmax, final double ymax)
    {
        _xmin = xmin;
        _ymin = ymin;
        _xmax = xmax;
        _ymax = ymax;
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType()
    {
        return IJsonObject.JsonDataType.ARCGIS_EXTENT;
    }

    @Override
    public void validate() throws DataValidationException
    {
        // Validate child objects.
        if (_spatialReference != null) _spatialReference.validate();

        final List<String> missingFields = new ArrayList<String>();

        // Fields that the parent check reports as missing are merged into the same list instead of
        // being thrown at once, so a single exception names every gap.
        try
        {
            super.validate();
        }
        catch (final DataValidationException e)
        {
            missingFields.addAll(e.getMissingFields());
        }

        // Example: new ExtentJson(0, 0, 10, 10) with no spatial reference set fails listing only
        // spatialReference, since none of its coordinates is -1.
        if (_xmin == -1) missingFields.add("xmin");
        if (_ymin == -1) missingFields.add("ymin");
        if (_xmax == -1) missingFields.add("xmax");
        if (_ymax == -1) missingFields.add("ymax");
        if (_spatialReference == null) missingFields.add("spatialReference");

        if (!missingFields.isEmpty()) throw new DataValidationException(this, missingFields);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ExtentJson that = (ExtentJson) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
        // with the bit-based hashCode below.
        if (Double.compare(that._xmax, _xmax) != 0) return false;
        if (Double.compare(that._xmin, _xmin) != 0) return false;
        if (Double.compare(that._ymax, _ymax) != 0) return false;
        if (Double.compare(that._ymin, _ymin) != 0) return false;
        if (_spatialReference != null ? !_spatialReference.equals(that._spatialReference) : that._spatialReference != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        // The 64 bits of each coordinate are folded to an int by xoring the high and low halves,
        // then combined with the usual multiplier of 31.
        temp = Double.doubleToLongBits(_xmin);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_ymin);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_xmax);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_ymax);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (_spatialReference != null ? _spatialReference.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "";
    }

    public double getXmin()
    {
        return _xmin;
    }

    public void setXmin(final double xmin)
    {
        _xmin = xmin;
    }

    public double getYmin()
    {
        return _ymin;
    }

    public void setYmin(final double ymin)
    {
        _ymin = ymin;
    }

    public double getXmax()
    {
        return _xmax;
    }

    public void setXmax(final double xmax)
    {
        _xmax = xmax;
    }

    public double getYmax()
    {
        return _ymax;
    }

    public void setYmax(final double ymax)
    {
        _ymax = ymax;
    }

    public SpatialReferenceJson getSpatialReference()
    {
        return _spatialReference;
    }

    public void setSpatialReference(final SpatialReferenceJson spatialReference)
    {
        _spatialReference = spatialReference;
    }

}
