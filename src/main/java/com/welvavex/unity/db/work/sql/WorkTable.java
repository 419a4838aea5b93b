/*
 * Gives ConfigTable-based tables a fixed database: getHelper always returns the helper registered
 * under "work.db". The single-argument-list overloads forward to ConfigTable's versions with false
 * as the first argument, so callers need not pass the flag. Because getHelper ignores its flag, a
 * true flag passed to updateIds or updateSingleId still reaches the same database. The class also
 * adds id-rewriting updates and static helpers that keep strings as UTF-8 BLOBs, so a value
 * written by putStringAsBlob reads back through getStringAsBlob.
 */
package com.welvavex.unity.db.work.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.unity.db.ConfigTable;

import java.nio.charset.Charset;
import java.util.List;

public abstract class WorkTable<T> extends ConfigTable<T> {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    protected CommonDatabaseHelper getHelper(boolean tempDb) {
        // tempDb is never read, so both temp and non-temp calls share one helper.
        return DatabaseManager.getInstance().get("work.db");
    }

    public T queryById(long id) {
        return queryById(false, id);
    }

    public T querySingleItem(String where, String[] args) {
        return querySingleItem(false, where, args);
    }
    public List<T> query(String where, String[] args) {
        return query(false, where, args);
    }
    public long insert(T item) {
        return insert(false, item);
    }
    public long insertOrThrow(T item) {
        // CONFLICT_NONE requests no ON CONFLICT clause, so a constraint violation is left to
        // SQLite's default handling rather than replacing or ignoring the row.
        return insertWithOnConflict(false, item, SQLiteDatabase.CONFLICT_NONE);
    }
    public boolean updateSingleItem(String where, String[] args, ContentValues values) {
        return updateSingleItem(false, where, args, values);
    }
    public int update(String where, String[] args, ContentValues values) {
        return update(false, where, args, values);
    }
    public int updateIds(boolean tempDb, SqliteColumn idColumn, long oldId, long newId) {
        // The where clause relies on the column's string form; for example oldId 5 and newId 9
        // sets idColumn to 9 on every row where it equals 5 and returns the number of rows
        // changed.
        final String where = idColumn + " = ?";
        final String[] args = {String.valueOf(oldId)};
        final ContentValues values = new ContentValues();
        DbUtils.put(values, idColumn, newId);
        return update(tempDb, where, args, values);
    }
    /**
     * Rows are matched on idColumn but newIdColumn is the one rewritten, so one id can locate the
     * row while a different column gets the new value; the boolean comes from updateSingleItem.
     */
    public boolean updateSingleId(boolean tempDb, SqliteColumn idColumn, long oldId, SqliteColumn newIdColumn, long newId) {
        final String where = idColumn + " = ?";
        final String[] args = {String.valueOf(oldId)};
        final ContentValues values = new ContentValues();
        DbUtils.put(values, newIdColumn, newId);
        return updateSingleItem(tempDb, where, args, values);
    }

    public int delete(String where, String[] args) {
        return delete(false, where, args);
    }

    public boolean deleteSingleItem(String where, String[] args) {
        return deleteSingleItem(false, where, args);
    }

    public static String getStringAsBlob(Cursor cursor, int index, SqliteColumn column) {
        try {
            // A null BLOB makes the String constructor throw, which the catch turns into a null
            // result.
            byte[] data = DbUtils.getBlob(cursor, index, column);
            return new String(data, UTF8);
        } catch (Exception e) {
            // The blob could not be read (e.g. it is missing or empty).
            return null;
        }
    }

    /**
     * Stores the string as a UTF-8 encoded BLOB.
     */
    public static void putStringAsBlob(ContentValues values, SqliteColumn column, String value) {
        // A null value is written as an explicit null BLOB, so the column is cleared rather than
        // left out of the values.
        if (value != null) {
            byte[] bytes = value.getBytes(UTF8);
            DbUtils.put(values, column, bytes);
        } else {
            DbUtils.put(values, column, (byte[])null);
        }
    }
}
