package com.welvavex.common.db;

/**
 * Interface to a dynamic property accessor. Use in AbstactTable<>.getDefaultItem(Cursor c) to
 * support any property
 */
public interface AnyProperty<T> {

    /**
     * Set value for column with given name
     */
    public T setValue(String name, Object value);

    /**
     * Get value for column with given name
     */
    public Object getValue(String name);

}
