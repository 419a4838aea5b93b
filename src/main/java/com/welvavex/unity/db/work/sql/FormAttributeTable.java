/*
 * Maps FormAttributeData objects, each a value for one attribute definition on one form, to and
 * from the SQLite "customformattribute" table. The FormAttributeColumn enum supplies column names
 * and types for createTable. getItem reads the four columns by fixed position, and setItem builds
 * ContentValues, leaving out the two id columns when building an update. TABLE is the single
 * instance because the constructor is private.
 */
package com.welvavex.unity.db.work.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.FormAttributeData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class FormAttributeTable extends WorkTable<FormAttributeData> {

    public static final String TABLE_NAME = "customformattribute";

    /**
     * The declaration order matches the positions getItem reads: FORM_ID at 0,
     * ATTRIBUTEDEFINITION_ID at 1, VALUE at 2 and STATUS at 3.
     */
    public enum FormAttributeColumn implements SqliteColumn {

        // Column Base Values
        FORM_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        ATTRIBUTEDEFINITION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        VALUE(SqliteType.TEXT, SqliteDefault.NULL),

        // Column Metadata
        STATUS(SqliteType.TEXT, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private FormAttributeColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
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
    public static final FormAttributeTable TABLE = new FormAttributeTable();

    public static void createTable(final SQLiteDatabase db) {
        // The UNIQUE constraint over (form_id, attributedefinition_id, status) has no ON CONFLICT
        // clause. Inserting a duplicate triple therefore fails under SQLite's default ABORT
        // instead of replacing the row. The column names here come from the enum's implicit
        // toString in the concatenation.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + FormAttributeColumn.FORM_ID.getSqliteDefn() + " NOT NULL,"
                + FormAttributeColumn.ATTRIBUTEDEFINITION_ID.getSqliteDefn() + " NOT NULL,"
                + FormAttributeColumn.VALUE.getSqliteDefn() + ","
                + FormAttributeColumn.STATUS.getSqliteDefn() + " NOT NULL,"
                + " UNIQUE (" + FormAttributeColumn.FORM_ID + ","
                + FormAttributeColumn.ATTRIBUTEDEFINITION_ID + ", " + FormAttributeColumn.STATUS
                + ") );");
    }

    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private FormAttributeTable() {
        super();
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return FormAttributeColumn.values();
    }

    public String getDefaultSortOrder() {
        return null;
    }

    @Override
    public FormAttributeData getItem(final Cursor cursor) {

        final Long formId = DbUtils.getLong(cursor, 0, FormAttributeColumn.FORM_ID);
        final Long attributeDefinitionId = DbUtils.getLong(cursor, 1, FormAttributeColumn.ATTRIBUTEDEFINITION_ID);
        final String value = DbUtils.getString(cursor, 2, FormAttributeColumn.VALUE);
        final BaseDomainItem.Status status = BaseDomainItem.Status.valueOf(
                DbUtils.getString(cursor, 3, FormAttributeColumn.STATUS));
        return new FormAttributeData(formId, attributeDefinitionId, value, status);
    }

    @Override
    public ContentValues setItem(final FormAttributeData formAttribute) {
        return setItem(formAttribute, false);
    }

    /**
     * With update true, form_id and attributedefinition_id are left out, so only value and status
     * change. getItem reads status with valueOf, so the text written here must be the constant's
     * name.
     */
    public ContentValues setItem(final FormAttributeData formAttribute, boolean update) {
        final ContentValues cv = new ContentValues();

        if (!update) {
            DbUtils.put(cv, FormAttributeColumn.FORM_ID, formAttribute.getFormId());
            DbUtils.put(cv, FormAttributeColumn.ATTRIBUTEDEFINITION_ID,
                formAttribute.getAttributeDefinitionId());
        }
        DbUtils.put(cv, FormAttributeColumn.VALUE, formAttribute.getValue());
        DbUtils.put(cv, FormAttributeColumn.STATUS, formAttribute.getStatus().toString());
        return cv;
    }
}
