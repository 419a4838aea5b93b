/*
 * Defines the "tasks" SQLite table and converts its rows to and from SimpleTaskResult. TaskColumn
 * lists the columns, and each constant's ordinal doubles as the cursor index in getItem, so
 * cursors must return columns in enum order, as getSqliteColumns supplies them. createTable
 * assembles the DDL from each column's definition and destroyTable drops the table. setItem writes
 * the finished, status and payload columns, leaving _id and created to SQLite.
 */
package com.welvavex.unity.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteTable;
import com.welvavex.common.db.SqliteType;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.Date;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class TaskTable implements SqliteTable<SimpleTaskResult> {

    public static final String TABLE_NAME = "tasks";

    /**
     * Declaration order is load-bearing: getItem reads by ordinal, so reordering or inserting
     * constants shifts every index (FINISHED is currently 2).
     */
    public enum TaskColumn implements SqliteColumn {
        /**
         * The SqliteDefault values are only exposed through getSqliteDefault; createTable writes
         * its own DEFAULT clause, and only for CREATED.
         */
        _ID(SqliteType.INTEGER, SqliteDefault.NULL),
        CREATED(SqliteType.INTEGER, SqliteDefault.CURRENT),
        FINISHED(SqliteType.INTEGER, SqliteDefault.NULL),
        STATUS(SqliteType.TEXT, SqliteDefault.NULL),
        PAYLOAD(SqliteType.TEXT, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        TaskColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
            // _ID maps to the Android BaseColumns name; every other column is its constant name
            // lowercased, e.g. PAYLOAD becomes "payload".
            switch (this) {
                case _ID:
                    return BaseColumns._ID;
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
            // Column name, a space, then the type's SQLite name; createTable appends constraints
            // after this.
            return toString() + " " + mSqliteType.getSqliteName();
        }
    }

    /**
     * Default sort order for tasks table.
     */
    public static final String DEFAULT_SORT_ORDER = TaskColumn._ID + " ASC";

    /**
     * CREATED defaults to Unix seconds times 1000, i.e. milliseconds at whole-second resolution,
     * matching the Date.getTime() milliseconds stored in FINISHED.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " ("
                        + TaskColumn._ID.getSqliteDefn() + " PRIMARY KEY,"
                        + TaskColumn.CREATED.getSqliteDefn() + " DEFAULT (strftime('%s','now') * 1000),"
                        + TaskColumn.FINISHED.getSqliteDefn() + ","
                        + TaskColumn.STATUS.getSqliteDefn() + ","
                        + TaskColumn.PAYLOAD.getSqliteDefn() + ");"
        );
    }

    /**
     * IF EXISTS makes this a no-op on a database that never had the table.
     */
    public static void destroyTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        // Enum.values() returns the constants in declaration order, which is the order getItem's
        // ordinals assume.
        return TaskColumn.values();
    }

    @Override
    public String getDefaultSortOrder() {
        return TaskTable.DEFAULT_SORT_ORDER;
    }

    @Override
    public SimpleTaskResult getItem(Cursor cursor) {
        // getItem never reads _ID or CREATED, so the resulting SimpleTaskResult carries no row id
        // or creation time.
        Date timestamp = DbUtils.getDate(cursor, TaskColumn.FINISHED.ordinal(), TaskColumn.FINISHED);

        String statusStr = DbUtils.getString(cursor, TaskColumn.STATUS.ordinal(), TaskColumn.STATUS);
        // Enum.valueOf throws if the stored text is null or does not exactly match an ErrorStatus
        // constant name.
        WebServiceException.ErrorStatus status = WebServiceException.ErrorStatus.valueOf(statusStr);

        String payload = DbUtils.getString(cursor, TaskColumn.PAYLOAD.ordinal(), TaskColumn.PAYLOAD);

        return new SimpleTaskResult(timestamp, status, payload);
    }

    @Override
    public ContentValues setItem(SimpleTaskResult item) {
        ContentValues contentValues = new ContentValues();

        /* CREATED is automatically set according to current datetime. */
        DbUtils.put(contentValues, TaskColumn.FINISHED,
            item.getTimestamp() == null ? null : Long.valueOf(item.getTimestamp().getTime()));
        // The status is stored via toString() and read back with valueOf, so the round trip holds
        // only while toString yields the constant name.
        DbUtils.put(contentValues, TaskColumn.STATUS, item.getStatus().toString());
        // The payload text is stored as given and read back unchanged in getItem.
        DbUtils.put(contentValues, TaskColumn.PAYLOAD, item.getPayload());

        return contentValues;
    }
}
