/*
 * Keeps one sync record per user in the work_sync table, holding a sync timestamp and the server
 * URL and version it was made against. The column enum supplies the CREATE TABLE definitions and
 * the column list. getItem reads a cursor row by position into a WorkSyncData, and setItem writes
 * one back as ContentValues. user_id is unique with ON CONFLICT REPLACE, so inserting a record for
 * a user who already has one replaces the old row.
 */
package com.welvavex.unity.db.work.sql;

import static com.welvavex.common.db.DbUtils.getDate;
import static com.welvavex.common.db.DbUtils.getLong;
import static com.welvavex.common.db.DbUtils.getString;
import static com.welvavex.common.db.DbUtils.put;
import static com.welvavex.common.db.SqliteDefault.EMPTY;
import static com.welvavex.common.db.SqliteDefault.NULL;
import static com.welvavex.common.db.SqliteType.INTEGER;
import static com.welvavex.common.db.SqliteType.TEXT;
import static com.welvavex.unity.db.work.sql.WorkSyncTable.WorkSyncColumn.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.work.WorkSyncData;

import java.util.Date;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class WorkSyncTable extends WorkTable<WorkSyncData> {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final WorkSyncTable TABLE = new WorkSyncTable();

    public static enum WorkSyncColumn implements SqliteColumn {
        USER_ID(INTEGER, NULL),
        TIMESTAMP(INTEGER, NULL),
        SERVERURL(TEXT, EMPTY),
        SERVERVERSION(TEXT, EMPTY);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;
        private WorkSyncColumn(final SqliteType sqliteType, final SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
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
            // Lowercased column name followed by the type's SQLite name; createTable appends the
            // NOT NULL and UNIQUE clauses.
            return this.toString() + " " + mSqliteType.getSqliteName();
        }
    }

    public static final String TABLE_NAME = "work_sync";

    public static void createTable(SQLiteDatabase db) {
        // All four columns are NOT NULL, and user_id is unique, so the table never holds two rows
        // for the same user.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + USER_ID.getSqliteDefn() + " NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + TIMESTAMP.getSqliteDefn() + " NOT NULL,"
                + SERVERURL.getSqliteDefn() + " NOT NULL,"
                + SERVERVERSION.getSqliteDefn() + " NOT NULL)");
    }

    public static void destroyTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private WorkSyncTable() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getDefaultSortOrder() {
        // Null requests no particular sort order.
        return null;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        return WorkSyncColumn.values();
    }

    @Override
    public WorkSyncData getItem(Cursor c) {
        // Indexes 0 to 3 follow the enum's declaration order, so reordering the constants means
        // changing these indexes.
        Long userId = getLong(c, 0, USER_ID);
        Date timestamp = getDate(c, 1, TIMESTAMP);
        String serverUrl = getString(c, 2, SERVERURL);
        String serverVersion = getString(c, 3, SERVERVERSION);

        return new WorkSyncData(userId, timestamp, serverUrl, serverVersion);
    }

    @Override
    public ContentValues setItem(final WorkSyncData t) {
        ContentValues cv = new ContentValues();
        put(cv, USER_ID, t.getUserId());
        // The timestamp is stored as milliseconds since the epoch in an INTEGER column.
        // getTimestamp must be non-null, since getTime is called on it.
        put(cv, TIMESTAMP, t.getTimestamp().getTime());
        put(cv, SERVERURL, t.getServerUrl());
        put(cv, SERVERVERSION, t.getServerVersion());
        return cv;
    }
}
