/*
 * Stores a module's two icon images, a normal one and a selected one, as BLOBs in the "moduleicon"
 * table, keyed by module id. getItem reads positions 0 to 2 in enum declaration order and passes
 * them to ModuleIconData.create, and setItem writes the same three values back out. Since _id is
 * PRIMARY KEY ON CONFLICT REPLACE, writing icons for a module id that already has a row replaces
 * both images at once. The single instance is exposed through TABLE.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.ModuleIconData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class ModuleIconTable extends ConfigTable<ModuleIconData> {

    public static final ModuleIconTable TABLE = new ModuleIconTable();

    public static final String TABLE_NAME = "moduleicon";

    public enum ModuleIconColumn implements SqliteColumn {

        /**
         * _ID holds the module id: getItem passes it as the first argument to
         * ModuleIconData.create, and setItem fills it from getModuleId.
         */
        _ID(SqliteType.INTEGER, SqliteDefault.NULL),
        NORMAL(SqliteType.BLOB, SqliteDefault.NULL),
        SELECTED(SqliteType.BLOB, SqliteDefault.NULL),
        ;

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private ModuleIconColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
            switch (this) {
                case _ID: {
                    return "_id";
                }
                default: {
                    return name().toLowerCase();
                }
            }
        }

        public SqliteType getSqliteType() {
            return mSqliteType;
        }

        public SqliteDefault getSqliteDefault() {
            return mSqliteDefault;
        }

        public String getSqliteDefn() {
            return toString() + " " + mSqliteType.getSqliteName();
        }
    }

    /** Only accessible via table  */
    private ModuleIconTable() {
        // Prevent instantiation
    }

    /**
     * Create the module icon table within a database.
     *
     * @param db Database to work with
     */
    public static void createTable(SQLiteDatabase db) {
        // NORMAL and SELECTED carry no NULL or NOT NULL clause, so SQLite accepts null for either
        // image.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " " +
                "(" + ModuleIconColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE," +
                ModuleIconColumn.NORMAL.getSqliteDefn() + "," +
                ModuleIconColumn.SELECTED.getSqliteDefn() +
                ");");
    }

    /**
     * IF EXISTS keeps this from failing when the table is absent.
     */
    public static void destroyTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return ModuleIconColumn.values();
    }

    @Override
    public ModuleIconData getItem(Cursor cursor) {
        // Indices 0, 1 and 2 follow the enum order _ID, NORMAL, SELECTED and must change together
        // with it.
        Long moduleId = DbUtils.getLong(cursor, 0, ModuleIconColumn._ID);
        byte[] normal = DbUtils.getBlob(cursor, 1, ModuleIconColumn.NORMAL);
        byte[] selected = DbUtils.getBlob(cursor, 2, ModuleIconColumn.SELECTED);
        return ModuleIconData.create(moduleId, normal, selected);
    }

    @Override
    public ContentValues setItem(ModuleIconData item) {
        ContentValues contentValues = new ContentValues();
        DbUtils.put(contentValues, ModuleIconColumn._ID, item.getModuleId());
        DbUtils.put(contentValues, ModuleIconColumn.NORMAL, item.getNormal());
        DbUtils.put(contentValues, ModuleIconColumn.SELECTED, item.getSelected());
        return contentValues;
    }
}
