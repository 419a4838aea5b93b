/*
 * Maps TemplateFormAttributeData objects, each holding a user's stored value for one attribute of
 * one form definition, to and from the SQLite "templateformattribute" table. The
 * TemplateFormAttributeColumn enum supplies names and types for createTable. getItem reads four
 * columns by fixed position and setItem writes all four. The table has no status column and no
 * uniqueness rule, and the constructor is private, so TABLE is the only instance.
 */
package com.welvavex.unity.db.work.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.work.TemplateFormAttributeData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class TemplateFormAttributeTable extends WorkTable<TemplateFormAttributeData> {

    public static final String TABLE_NAME = "templateformattribute";

    /**
     * The declaration order matches the positions getItem reads: USER_ID at 0, FORMDEFINITION_ID
     * at 1, ATTRIBUTEDEFINITION_ID at 2 and VALUE at 3.
     */
    public enum TemplateFormAttributeColumn implements SqliteColumn {

        // Column Base Values
        USER_ID(SqliteType.INTEGER, SqliteDefault.EMPTY),
        FORMDEFINITION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        ATTRIBUTEDEFINITION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        VALUE(SqliteType.TEXT, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private TemplateFormAttributeColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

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

        public String getSqliteDefn() {
            return (toString() + " " + mSqliteType.getSqliteName());
        }
    }

    // ------------------------------------------- STATIC TABLE REFERENCE
    public static final TemplateFormAttributeTable TABLE = new TemplateFormAttributeTable();

    public static void createTable(final SQLiteDatabase db) {
        // There is no UNIQUE constraint. Inserting the same user, form definition and attribute
        // definition again adds another row instead of replacing the old one, so callers that need
        // a single value must remove earlier rows themselves. Only value may be NULL.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + TemplateFormAttributeColumn.USER_ID.getSqliteDefn() + " NOT NULL,"
                + TemplateFormAttributeColumn.FORMDEFINITION_ID.getSqliteDefn() + " NOT NULL,"
                + TemplateFormAttributeColumn.ATTRIBUTEDEFINITION_ID.getSqliteDefn()
                + " NOT NULL,"
                + TemplateFormAttributeColumn.VALUE.getSqliteDefn() + ");");
    }

    /**
     * IF EXISTS keeps the drop from failing when the table was never created.
     */
    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private TemplateFormAttributeTable() {
        super();
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return TemplateFormAttributeColumn.values();
    }

    public String getDefaultSortOrder() {
        return null;
    }

    @Override
    public TemplateFormAttributeData getItem(final Cursor cursor) {

        final Long userId = DbUtils.getLong(cursor, 0, TemplateFormAttributeColumn.USER_ID);
        final Long formDefinitionId = DbUtils.getLong(cursor, 1,
                TemplateFormAttributeColumn.FORMDEFINITION_ID);
        final Long attributeDefinitionId = DbUtils.getLong(cursor, 2,
                TemplateFormAttributeColumn.ATTRIBUTEDEFINITION_ID);
        final String value = DbUtils.getString(cursor, 3, TemplateFormAttributeColumn.VALUE);
        return new TemplateFormAttributeData(userId, formDefinitionId, attributeDefinitionId,
                value);
    }

    @Override
    public ContentValues setItem(final TemplateFormAttributeData templateFormAttribute) {
        // There is no update form here. Every call writes all four columns, including the three id
        // columns, so an update built from these values can also change the key columns.
        final ContentValues cv = new ContentValues();
        DbUtils.put(cv, TemplateFormAttributeColumn.USER_ID, templateFormAttribute.getUserId());
        DbUtils.put(cv, TemplateFormAttributeColumn.FORMDEFINITION_ID,
                templateFormAttribute.getFormDefinitionId());
        DbUtils.put(cv, TemplateFormAttributeColumn.ATTRIBUTEDEFINITION_ID,
                templateFormAttribute.getAttributeDefinitionId());
        DbUtils.put(cv, TemplateFormAttributeColumn.VALUE, templateFormAttribute.getValue());
        return cv;
    }
}
