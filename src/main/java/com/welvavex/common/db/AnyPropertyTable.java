/*
 * Builds items of an AnyProperty type from cursor rows. Columns with inherited column metadata are
 * mapped through that metadata, and any other column is passed to setValue as a string.
 */
package com.welvavex.common.db;

import android.database.Cursor;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.util.ReplicaTableDetails;

/**
 * Table objects that support AnyProperty classes. Remember that AnyProperty classes should set the
 * values on the objects in the GenericColumn. These will be used for insertion and updates.
 */
public class AnyPropertyTable<T extends AnyProperty<T>> extends DynamicDatabaseTable<T> {
    public AnyPropertyTable(ReplicaTableDetails tableDetails, Class<T> clazz,
                            String defaultSortOrder) {
        super(tableDetails, clazz, defaultSortOrder);
    }

    /**
     * Requesting every column lets rows carry columns that no GenericColumn describes; getItem
     * handles those separately.
     */
    private static final String[] WILDCARD_PROJECTION = new String[]{"*"};

    @Override
    public String[] getDefaultProjection() {
        return WILDCARD_PROJECTION;
    }

    @Override
    public T getItem(Cursor cursor) {
        // Instantiation uses the no-argument constructor; on failure the error is logged and null
        // is returned for this row instead of throwing.
        T t = null;
        try {
            t = clazz.newInstance();
        } catch (InstantiationException exception) {
            LogUtils.e("InstantiationException: Unable to instantiate instance of class: " +
                    clazz.getSimpleName() + exception.getMessage(), exception);

            return null;
        } catch (IllegalAccessException exception) {
            LogUtils.e("IllegalAccessException: Unable to instantiate instance of class: " +
                    clazz.getSimpleName() + exception.getMessage(), exception);

            return null;
        }
        final int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String columnName = cursor.getColumnName(i);
            // Cursor column names are lowercased before lookup, so a column named UserId matches
            // only a lowercase key such as userid.
            GenericColumn column = columnMap.get(columnName.toLowerCase());
            // Unknown columns keep their original-case name when passed to setValue, and null
            // cells are skipped, leaving that value on the item untouched.
            if (column == null) {
                // read what we can as strings for dynamic columns...
                if (!cursor.isNull(i)) {
                    t.setValue(columnName, cursor.getString(i));
                }
            } else {
                readObject(t, cursor, column);
            }
        }
        // Items that also implement DynamicDatabaseItem are given this table's details after all
        // columns are read.
        if (t instanceof DynamicDatabaseTable.DynamicDatabaseItem) {
            ((DynamicDatabaseTable.DynamicDatabaseItem) t).setTableDetails(tableDetails);
        }
        return t;
    }
}
