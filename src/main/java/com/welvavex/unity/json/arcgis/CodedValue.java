package com.welvavex.unity.json.arcgis;

import java.io.Serializable;

/**
 * One entry of a coded-value domain: the code, kept as text, and its display name.
 */
public class CodedValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _name;
    private String _code;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getCode()
    {
        return _code;
    }

    public void setCode(String code)
    {
        _code = code;
    }
}
