/*
 * Mutable bean whose setters store each value as given, with no checks. Unset text and the domain
 * stay null, the length stays 0 and both flags stay false.
 */
package com.welvavex.unity.json.arcgis;

import java.io.Serializable;

/**
 * One field of a feature layer definition.
 */
public class Field implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _name;
    private String _alias;
    private String _type;
    /**
     * 0 until set, which cannot be told apart from a real length of 0.
     */
    private int _length;
    private boolean _nullable;
    private boolean _editable;
    /**
     * Null until setDomain is called.
     */
    private Domain _domain;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getAlias()
    {
        return _alias;
    }

    public void setAlias(String alias)
    {
        _alias = alias;
    }

    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        _type = type;
    }

    public int getLength()
    {
        return _length;
    }

    public void setLength(int length)
    {
        _length = length;
    }

    public boolean isNullable()
    {
        return _nullable;
    }

    public void setNullable(boolean nullable)
    {
        _nullable = nullable;
    }

    public boolean isEditable()
    {
        return _editable;
    }

    public void setEditable(boolean editable)
    {
        _editable = editable;
    }

    public Domain getDomain()
    {
        return _domain;
    }

    public void setDomain(Domain domain)
    {
        _domain = domain;
    }

    /**
     * Name and type text for display: name "STATUS" and type "string" give "STATUS (string)"; an
     * unset part prints as "null".
     */
    @Override
    public String toString()
    {
        return _name + " (" + _type + ")";
    }
}
