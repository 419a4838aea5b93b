package com.welvavex.common.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * SqliteTable specifies the interface to a database table to
 * be used with DatabaseManager for generic specialisation
 *
 * @param <T> the class this table presents
 */
public interface SqliteTable<T> {
    /** 
     * @return the name of the database table
     * MUST not be null
     */
    String getTableName();

    /** 
     * @return list of SQLite table columns
     * MUST not be null
     */
    SqliteColumn[] getSqliteColumns();

    /**
     * override if you need to set a default sort order
     * @return the default sort order for queries
     */
    String getDefaultSortOrder();

    /** get Item from Cursor of columns retrieved using getSqliteColumns()
     * @param cursor - cursor with columns retrieved using SqliteTable.getSqliteColumns() call
     * @return Item from Cursor
     */
    T getItem(Cursor cursor);

    /** set Item's data into new ContentValues ready for using the assosciated column values in
     * SQLite insert method
     * @param item - element for which to add to list of values
     *             - MUST be specialised type of SqliteTable
     * @return ContentValues of the Item's data
     */
    ContentValues setItem(T item);
}
