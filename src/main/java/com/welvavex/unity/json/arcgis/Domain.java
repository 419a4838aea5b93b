package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class Domain implements Serializable
{
    private static final long serialVersionUID = 2497298215499144194L;

    private String _type;
    private String _name;
    private double[] _range;
    private CodedValue[] _codedValues;

    /**
     * @return the type
     */
    public String getType()
    {
        return _type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type)
    {
        _type = type;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * @return the range
     */
    public double[] getRange()
    {
        return _range;
    }

    /**
     * @param range the range to set
     */
    public void setRange(double[] range)
    {
        _range = range;
    }

    /**
     * @return the codedValues
     */
    public CodedValue[] getCodedValues()
    {
        return _codedValues;
    }

    /**
     * @param codedValues the codedValues to set
     */
    public void setCodedValues(CodedValue[] codedValues)
    {
        _codedValues = codedValues;
    }

    /**
     * Only the exact string "codedValue" counts, so a null or differently cased type returns
     * false. These helpers are marked ignored for Jackson so they add no JSON properties.
     */
    @JsonIgnore
    public boolean isCodedValue()
    {
        return "codedValue".equals(_type);
    }

    @JsonIgnore
    public void setTypeCodedValue()
    {
        _type = "codedValue";
    }

    @JsonIgnore
    public void setTypeRange()
    {
        _type = "range";
    }

    /**
     * Allocates a two-slot range on first use: slot 0 holds the minimum and slot 1 the maximum.
     * Setting only a maximum of 10 leaves {0.0, 10.0}.
     */
    @JsonIgnore
    public void setMinValue(double minValue)
    {
        if (_range == null) _range = new double[2];
        _range[0] = minValue;
    }

    @JsonIgnore
    public void setMaxValue(double maxValue)
    {
        if (_range == null) _range = new double[2];
        _range[1] = maxValue;
    }
}
