/*
 * Maps ActionGroupData objects to and from rows of a two-column table linking an action id to a
 * group id. Unlike the sibling tables, createTable, destroyTable and the constructor are instance
 * members and the SQL calls getTableName(). A subclass that overrides getTableName therefore
 * reuses the same schema, reads and writes under its own table name. TABLE is the instance for
 * action_group.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.ActionGroupData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActionGroupTable extends ConfigTable<ActionGroupData> {
    public static enum ActionGroupColumn implements SqliteColumn {
        ACTION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        GROUP_ID(SqliteType.INTEGER, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private ActionGroupColumn(final SqliteType sqliteType, final SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
            // Yields action_id and group_id, which createTable uses as the column names.
            return name().toLowerCase();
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
    }

    public static final ActionGroupTable TABLE = new ActionGroupTable();

    /**
     * Private, so subclasses can't see it; they must override getTableName to point at another
     * table.
     */
    private static final String TABLE_NAME = "action_group";

    public void createTable(final SQLiteDatabase database) {
        // getTableName() is resolved at runtime, so on an ActionRequiredChildStatusTable instance
        // this creates action_required_child_group with the same two NOT NULL columns; no key
        // constraint is declared, so duplicate pairs are accepted.
        database.execSQL("CREATE TABLE " + getTableName() + " ("
            + ActionGroupColumn.ACTION_ID.getSqliteDefn() + " NOT NULL,"
            + ActionGroupColumn.GROUP_ID.getSqliteDefn() + " NOT NULL);");
    }

    public void destroyTable(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    /**
     * Protected rather than private so that a subclass can extend it.
     */
    protected ActionGroupTable() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        return ActionGroupColumn.values();
    }

    @Override
    public String getDefaultSortOrder() {
        return null;
    }

    @Override
    public ActionGroupData getItem(final Cursor cursor) {
            
        final Long actionId = DbUtils.getLong(cursor, 0, ActionGroupColumn.ACTION_ID);
        final Long groupId = DbUtils.getLong(cursor, 1, ActionGroupColumn.GROUP_ID);

        return new ActionGroupData(actionId, groupId);
    }

    @Override
    public ContentValues setItem(final ActionGroupData item) {

        final ContentValues values = new ContentValues();

        DbUtils.put(values, ActionGroupColumn.ACTION_ID, item.getActionId());
        DbUtils.put(values, ActionGroupColumn.GROUP_ID, item.getGroupId());

        return values;
    }
}
