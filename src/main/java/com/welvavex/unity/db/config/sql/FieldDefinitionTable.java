/*
 * Maps field definition records to and from the fielddefinition SQLite table.
 * FieldDefinitionColumn names the eight columns and their SQLite types. createTable builds the
 * schema from those names. getItem turns a cursor row into a FieldDefinitionData, and setItem
 * turns one back into ContentValues keyed by the same constants. The enum's declaration order has
 * to stay in step with both the column order in createTable and the positional indexes in getItem.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.FieldDefinitionData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class FieldDefinitionTable extends
        ConfigTable<FieldDefinitionData> {

    // Names
    public static final String TABLE_NAME = "fielddefinition";

    /**
     * Declaration order is the order getSqliteColumns returns, and it matches indexes 0 to 7 in
     * getItem. A new column therefore belongs at the end, unless every index is renumbered.
     */
    public static enum FieldDefinitionColumn implements SqliteColumn {
        FEATURELAYERURL(SqliteType.TEXT, SqliteDefault.NULL), 
        NAME(SqliteType.TEXT, SqliteDefault.NULL),
        ALIAS(SqliteType.TEXT, SqliteDefault.NULL),
        FIELDTYPE(SqliteType.TEXT, SqliteDefault.NULL),
        LENGTH(SqliteType.INTEGER, SqliteDefault.NULL),
        NULLABLE(SqliteType.INTEGER, SqliteDefault.NULL),
        EDITABLE(SqliteType.INTEGER, SqliteDefault.NULL),
        SORTORDER(SqliteType.INTEGER, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private FieldDefinitionColumn(final SqliteType sqliteType, 
                final SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        /**
         * Column names are the constant names in lower case, so FEATURELAYERURL is stored as
         * featurelayerurl and SORTORDER as sortorder.
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }

        public SqliteType getSqliteType() {
            return mSqliteType;
        }

        public SqliteDefault getSqliteDefault() {
            return mSqliteDefault;
        }

        /**
         * Gives the fragment used in CREATE TABLE: the lower-case name, a space, then the SQLite
         * name of the type; createTable appends any constraint such as NOT NULL after it.
         */
        public String getSqliteDefn() {
            return toString() + " " + mSqliteType.getSqliteName();
        }
    }

    public static final FieldDefinitionTable TABLE = new FieldDefinitionTable();

    public static void createTable(final SQLiteDatabase sqliteDatabase) {
        // featurelayerurl, name, fieldtype, nullable and editable are NOT NULL, so data whose
        // matching getter returns null violates the constraint on insert. alias, length and
        // sortorder may be null. There is no primary key, so repeated rows are kept side by side.
        sqliteDatabase.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + FieldDefinitionColumn.FEATURELAYERURL.getSqliteDefn()+ " NOT NULL,"
                + FieldDefinitionColumn.NAME.getSqliteDefn() + " NOT NULL,"
                + FieldDefinitionColumn.ALIAS.getSqliteDefn() + ","
                + FieldDefinitionColumn.FIELDTYPE.getSqliteDefn() + " NOT NULL,"
                + FieldDefinitionColumn.LENGTH.getSqliteDefn() + ","
                + FieldDefinitionColumn.NULLABLE.getSqliteDefn() + " NOT NULL,"
                + FieldDefinitionColumn.EDITABLE.getSqliteDefn() + " NOT NULL,"
                + FieldDefinitionColumn.SORTORDER.getSqliteDefn()
                + ");");
    }

    public static void destroyTable(final SQLiteDatabase sqliteDatabase) {
        // IF EXISTS lets this run even when the table was never created.
        sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private FieldDefinitionTable() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return FieldDefinitionColumn.values();
    }

    public String getDefaultSortOrder() {
        // Yields "sortorder ASC"; SQLite orders NULL before any value in ascending order, so rows
        // without a sort order come first.
        return FieldDefinitionColumn.SORTORDER + " ASC";
    }

    @Override
    public FieldDefinitionData getItem(final Cursor cursor) {
        // Each value is read at a fixed position that follows enum order, so the cursor has to
        // list all eight columns in that order. length, sortorder, nullable and editable are boxed
        // types, leaving room for SQL NULL in the columns declared without NOT NULL.
        final String featureLayerUrl = DbUtils.getString(cursor, 0, FieldDefinitionColumn.FEATURELAYERURL);
        final String name = DbUtils.getString(cursor, 1, FieldDefinitionColumn.NAME);
        final String alias = DbUtils.getString(cursor, 2, FieldDefinitionColumn.ALIAS);
        final String fieldTypeStr = DbUtils.getString(cursor, 3, FieldDefinitionColumn.FIELDTYPE);
        final Integer length = DbUtils.getInt(cursor, 4, FieldDefinitionColumn.LENGTH);
        final Boolean nullable = DbUtils.getBoolean(cursor, 5, FieldDefinitionColumn.NULLABLE);
        final Boolean editable = DbUtils.getBoolean(cursor, 6, FieldDefinitionColumn.EDITABLE);
        final Integer sortOrder = DbUtils.getInt(cursor, 7, FieldDefinitionColumn.SORTORDER);
        
        return new FieldDefinitionData(featureLayerUrl, name, alias, fieldTypeStr, length, nullable, editable, sortOrder);
    }

    @Override
    public ContentValues setItem(final FieldDefinitionData fieldDefinitionData) {
        // Keys come from the same enum constants that getItem reads, so a row written here reads
        // back field for field.
        final ContentValues contentValues = new ContentValues();

        DbUtils.put(contentValues, FieldDefinitionColumn.FEATURELAYERURL, fieldDefinitionData.getFeatureLayerUrl());
        DbUtils.put(contentValues, FieldDefinitionColumn.NAME, fieldDefinitionData.getName());
        DbUtils.put(contentValues, FieldDefinitionColumn.ALIAS, fieldDefinitionData.getAlias());
        DbUtils.put(contentValues, FieldDefinitionColumn.FIELDTYPE, fieldDefinitionData.getFieldTypeStr());
        DbUtils.put(contentValues, FieldDefinitionColumn.LENGTH, fieldDefinitionData.getLength());
        DbUtils.put(contentValues, FieldDefinitionColumn.NULLABLE, fieldDefinitionData.isNullable());
        DbUtils.put(contentValues, FieldDefinitionColumn.EDITABLE, fieldDefinitionData.isEditable());
        DbUtils.put(contentValues, FieldDefinitionColumn.SORTORDER, fieldDefinitionData.getSortOrder());

        return contentValues;
    }
}
