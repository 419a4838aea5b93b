package com.welvavex.common.db;

import android.database.Cursor;

import com.google.common.collect.Multimap;

import java.util.Map;

/**
 * Puts each row read by a query into the caller's map under the key it gives the row's item.
 *
 * @param <K> key type
 * @param <T> item type
 */
public abstract class KeyGen<K, T> {

    protected abstract K getKey(T item);

    /**
     * The cursor is on the item's row, for keys that come from other columns.
     */
    public void put(T item, Cursor cursor, Map<K, T> results) {
        results.put(getKey(item), item);
    }

    public void put(T item, Cursor cursor, Multimap<K, T> results) {
        results.put(getKey(item), item);
    }
}
