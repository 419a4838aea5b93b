/*
 * Appends items to a caller-supplied collection, either given directly or read by the table from
 * the cursor's current row.
 */
package com.welvavex.common.db;

import android.database.Cursor;

import java.util.Collection;

/**
 * Adds an item to a collection
 */
public class CollectionAppender<T, C extends Collection<T>> {

    public void add(C result, CommonConfigTable<T> table, Cursor c) {
        add(result, table.getItem(c));
    }

    public void add(C result, T item) {
        result.add(item);
    }
}
