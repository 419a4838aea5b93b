/*
 * Links modules, stored under application_id, to work order types for each user, with a parent
 * flag, in the "application_workordertype" table. The key spans all four columns with ON CONFLICT
 * REPLACE, so a row only replaces another when every value matches. Besides the row conversions,
 * cleanupParentsAndChildren runs two deletes through the shared TABLE and passes useTempDb on to
 * ConfigTable's execSQL. queryByWorkorderTypeId looks up a link by work order type id.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class ModuleWorkOrderTypeTable extends ConfigTable<ModuleWorkOrderTypeData> {

    public static final ModuleWorkOrderTypeTable TABLE = new ModuleWorkOrderTypeTable();

    public static final String TABLE_NAME = "application_workordertype";

    public enum ModuleWorkOrderTypeColumn implements SqliteColumn {

        APPLICATION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        WORKORDERTYPE_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        USER_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        PARENT(SqliteType.INTEGER, SqliteDefault.NULL),
        ;

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private ModuleWorkOrderTypeColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
            // There is no _id column here, so every name is simply the lowercased constant, for
            // example WORKORDERTYPE_ID becomes "workordertype_id". The hard-coded names in the
            // PRIMARY KEY clause and in the cleanup SQL rely on this.
            return name().toLowerCase();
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
    private ModuleWorkOrderTypeTable() {
        // Prevent instantiation
    }

    /**
     * Create the module WOT table within a database.
     *
     * @param db Database to work with
     */
    public static void createTable(SQLiteDatabase db) {
        // All four columns are NOT NULL, and a row inserted without parent takes the FALSE
        // default.
        String tableSchema = "CREATE TABLE " + TABLE_NAME + " " +
                "(" + ModuleWorkOrderTypeColumn.APPLICATION_ID.getSqliteDefn() + " NOT NULL," +
                ModuleWorkOrderTypeColumn.WORKORDERTYPE_ID.getSqliteDefn() + " NOT NULL," +
                ModuleWorkOrderTypeColumn.USER_ID.getSqliteDefn() + " NOT NULL," +
                ModuleWorkOrderTypeColumn.PARENT.getSqliteDefn() + " NOT NULL DEFAULT FALSE,";
        // Because parent is part of the key, one application, type and user can hold both a parent
        // row and a child row at once, which is the case cleanupParentsAndChildren removes.
        tableSchema += "  PRIMARY KEY (application_id, workordertype_id, user_id, parent) ON CONFLICT REPLACE )";
        db.execSQL(tableSchema);
    }

    public static void destroyTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return ModuleWorkOrderTypeColumn.values();
    }

    /**
     * Sorting is by application_id only, so this key leaves the order of rows within one
     * application unset.
     */
    public String getDefaultSortOrder() {
        return ModuleWorkOrderTypeColumn.APPLICATION_ID.toString();
    }

    @Override
    public ModuleWorkOrderTypeData getItem(Cursor cursor) {
        Long moduleId = DbUtils.getLong(cursor, 0, ModuleWorkOrderTypeColumn.APPLICATION_ID);
        Long workOrderTypeId = DbUtils.getLong(cursor, 1, ModuleWorkOrderTypeColumn.WORKORDERTYPE_ID);
        Long userId = DbUtils.getLong(cursor, 2, ModuleWorkOrderTypeColumn.USER_ID);
        // PARENT is an INTEGER column read back as a Boolean.
        Boolean parent = DbUtils.getBoolean(cursor, 3, ModuleWorkOrderTypeColumn.PARENT);
        return new ModuleWorkOrderTypeData(moduleId, workOrderTypeId, userId, parent);
    }

    @Override
    public ContentValues setItem(ModuleWorkOrderTypeData item) {
        ContentValues contentValues = new ContentValues();
        DbUtils.put(contentValues, ModuleWorkOrderTypeColumn.APPLICATION_ID, item.getModuleId());
        DbUtils.put(contentValues, ModuleWorkOrderTypeColumn.WORKORDERTYPE_ID, item.getWorkOrderTypeId());
        DbUtils.put(contentValues, ModuleWorkOrderTypeColumn.USER_ID, item.getUserId());
        DbUtils.put(contentValues, ModuleWorkOrderTypeColumn.PARENT, item.isParent());
        return contentValues;
    }

    public void cleanupParentsAndChildren(boolean useTempDb) {
        // where an application has both a child (parent = 0) and a parent (parent = 1) record
        // for the same workorder type, delete the child record and keep the parent.
        TABLE.execSQL(useTempDb," WITH t2 AS (SELECT * FROM " + ModuleWorkOrderTypeTable.TABLE_NAME+")\n" +
                "DELETE FROM " + ModuleWorkOrderTypeTable.TABLE_NAME + " \n" +
                "WHERE EXISTS (\n" +
                "  SELECT 1\n" +
                "  FROM t2\n" +
                "  WHERE "+ModuleWorkOrderTypeTable.TABLE_NAME+".application_id = t2.application_id\n" +
                "    AND "+ModuleWorkOrderTypeTable.TABLE_NAME+".workordertype_id = t2.workordertype_id\n" +
                "    AND "+ModuleWorkOrderTypeTable.TABLE_NAME+".parent = 0\n" +
                "    AND t2.parent = 1)\n "
        );

        // This second delete targets the separate workOrderType table, not this one, and uses the
        // same useTempDb choice.
        TABLE.execSQL(useTempDb, "DELETE FROM workOrderType WHERE description IS NULL");
    }

    public ModuleWorkOrderTypeData queryByWorkorderTypeId(long workOrderTypeId){
        // The constant's toString supplies the name, giving "workordertype_id = ? ", and the id is
        // bound as an argument rather than spliced into the SQL.
        String where = ModuleWorkOrderTypeColumn.WORKORDERTYPE_ID + " = ? ";
        String[] whereArgs = {String.valueOf(workOrderTypeId)};

        // The work order type id is only one part of the composite key, so several rows can match
        // this query.
        return TABLE.querySingleItem(false, where, whereArgs);
    }

}
