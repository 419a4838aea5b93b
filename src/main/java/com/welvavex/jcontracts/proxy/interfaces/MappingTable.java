/*
 * Holds a lookup in a HashMap that subclasses fill through add() during construction. It
 * translates keys to values or values to keys, throwing IllegalArgumentException when nothing
 * matches.
 */
package com.welvavex.jcontracts.proxy.interfaces;

import java.util.HashMap;
import java.util.Map;

public abstract class MappingTable<TKey, TValue>
{
    protected HashMap<TKey, TValue> table;

    public MappingTable()
    {
        this.table = new HashMap<TKey, TValue>();
        // fill() runs inside the base constructor, before subclass field initializers, so it must
        // not rely on subclass fields.
        this.fill();
    }

    public abstract void fill();
    
    protected void add(TKey key, TValue value)
    {
        this.table.put(key, value);
    }

    public TKey mapValueToKey(TValue value)
    {
        TKey foundKey = null;
        
        // Linear scan over all entries. If several keys share a value, the last one met in HashMap
        // iteration order wins.
        for(Map.Entry<TKey, TValue> entry : this.table.entrySet()) 
        {
            if(entry.getValue().equals(value))
            {
                foundKey = entry.getKey();
            }
        }
        
        if(null == foundKey)
        {
            throw new java.lang.IllegalArgumentException(String.format("%s is not supported for mapping", value.toString()));
        }
        
        return foundKey;
    }

    public TValue mapKeyToValue(TKey key)
    {
        // A missing key and a key mapped to null both give null here, so both throw.
        TValue foundValue = this.table.get(key);
        
        if(null == foundValue)
        {
            throw new java.lang.IllegalArgumentException(String.format("%s is not supported for mapping", key.toString()));
        }
        
        return foundValue;
    }
    
    public boolean hasValueForKey(TKey key)
    {
        return this.table.containsKey(key);
    }
}
