/*
 * Makes Jackson build MapLayer values through MapLayer.create, so deserialized layers come from
 * the registered MapLayer.Factory instead of a constructor.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;

public class MapLayerInstantiator extends StdValueInstantiator
{
    private static final long serialVersionUID = -5663999978623288028L;

    public MapLayerInstantiator()
    {
        super(null, TypeFactory.defaultInstance().constructType(MapLayer.class));
    }

    @Override
    public Object createUsingDefault(DeserializationContext ctxt) throws IOException
    {
        return MapLayer.create();
    }

    @Override
    public boolean canCreateUsingDefault()
    {
        // Reporting true makes Jackson use createUsingDefault for MapLayer objects.
        return true;
    }
}
