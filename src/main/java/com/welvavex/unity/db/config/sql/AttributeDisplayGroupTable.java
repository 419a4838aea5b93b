/*
 * Maps AttributeDisplayGroupData objects to and from rows of the attributedisplaygroup table,
 * where a group is identified by its id together with its form definition. Each column enum
 * constant carries its own constraint text, which getColumnDefinition appends to the name and type
 * so that createTable can be assembled from the enum. Rows are ordered by sortorder through
 * getDefaultSortOrder. TABLE is the sole instance because the constructor is private.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.AttributeDisplayGroupData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class AttributeDisplayGroupTable extends ConfigTable<AttributeDisplayGroupData> {

    public static enum AttributeDisplayGroupColumn implements SqliteColumn {
        /**
         * The third argument is raw constraint text that getColumnDefinition appends after a
         * space, e.g. DESCRIPTION gives description, its type name, then NOT NULL.
         */
        _ID(SqliteType.INTEGER, SqliteDefault.NULL, " NOT NULL"),
        DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL, "NOT NULL"), SORTORDER(
                SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"), FORMDEFINITION(
                        SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL");

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;
        private final String columnConfig;

        private AttributeDisplayGroupColumn(final SqliteType sqliteType, final SqliteDefault sqliteDefault,
                final String columnConfig) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
            this.columnConfig = columnConfig;
        }

        @Override
        public String toString() {
            switch (this) {
            case _ID:
                return "_id";
            default:
                return name().toLowerCase();
            }
        }

        @Override
        public SqliteType getSqliteType() {
            return mSqliteType;
        }

        @Override
        public SqliteDefault getSqliteDefault() {
            return mSqliteDefault;
        }

        @Override
        public String getSqliteDefn() {
            return toString() + " " + mSqliteType.getSqliteName();
        }

        /**
         * Unlike getSqliteDefn, this includes the per-column constraint; createTable uses this
         * form for every column.
         */
        public String getColumnDefinition() {
            return getSqliteDefn() + " " + columnConfig;
        }

    }

    public static final AttributeDisplayGroupTable TABLE = new AttributeDisplayGroupTable();
    public static final String TABLE_NAME = "attributedisplaygroup";

    public static void createTable(final SQLiteDatabase database) {
        // The composite key lets the same _id appear once per form definition; inserting an
        // existing (_id, formdefinition) pair replaces the old row. formDefinition in the key
        // matches the formdefinition column because SQLite compares identifiers
        // case-insensitively.
        database.execSQL("CREATE TABLE " + TABLE_NAME + " (" + AttributeDisplayGroupColumn._ID.getColumnDefinition()
                + "," + AttributeDisplayGroupColumn.DESCRIPTION.getColumnDefinition() + ","
                + AttributeDisplayGroupColumn.SORTORDER.getColumnDefinition() + ","
                + AttributeDisplayGroupColumn.FORMDEFINITION.getColumnDefinition() + ",  "
                + "PRIMARY KEY (_id, formDefinition) "
                + "ON CONFLICT REPLACE " + ");");
    }

    public static void destroyTable(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private AttributeDisplayGroupTable() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        return AttributeDisplayGroupColumn.values();
    }

    @Override
    public String getDefaultSortOrder() {
        // The enum's toString gives sortorder, so this evaluates to sortorder ASC.
        return AttributeDisplayGroupColumn.SORTORDER + " ASC";
    }

    @Override
    public AttributeDisplayGroupData getItem(final Cursor cursor) {

        // Positions 0 to 3 follow the enum declaration order; all four columns are declared NOT
        // NULL, so the values read into primitives are expected to be present.
        final long id = DbUtils.getLong(cursor, 0, AttributeDisplayGroupColumn._ID);
        final String description = DbUtils.getString(cursor, 1, AttributeDisplayGroupColumn.DESCRIPTION);
        final int sortOrder = DbUtils.getInt(cursor, 2, AttributeDisplayGroupColumn.SORTORDER);
        final long formDefinition = DbUtils.getLong(cursor, 3, AttributeDisplayGroupColumn.FORMDEFINITION);

        return new AttributeDisplayGroupData(id, description, sortOrder, formDefinition);
    }

    @Override
    public ContentValues setItem(final AttributeDisplayGroupData item) {

        final ContentValues values = new ContentValues();

        // Both key parts must be set, since the primary key spans _id and formdefinition.
        DbUtils.put(values, AttributeDisplayGroupColumn._ID, item.getId());
        DbUtils.put(values, AttributeDisplayGroupColumn.DESCRIPTION, item.getDescription());
        DbUtils.put(values, AttributeDisplayGroupColumn.SORTORDER, item.getSortOrder());
        DbUtils.put(values, AttributeDisplayGroupColumn.FORMDEFINITION, item.getFormDefinition());

        return values;
    }

}
