/*
 * Stores links between a user account id and an application id in the "useraccount_application"
 * table. The column enum defines the two INTEGER columns. The string constants USERACCOUNT_ID and
 * APPLICATION_ID repeat those column names for the UNIQUE clause in createTable. getItem reads
 * positions 0 and 1, and setItem writes both ids.
 */
package com.welvavex.unity.db.config.sql;

import static com.welvavex.common.db.SqliteDefault.NULL;
import static com.welvavex.common.db.SqliteType.INTEGER;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.UserModuleData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class UserModuleTable extends ConfigTable<UserModuleData> {

    public static final String TABLE_NAME = "useraccount_application";

    /**
     * Must equal UserModuleColumn.USERACCOUNT_ID.toString(), because createTable defines the
     * column through the enum but names it in the UNIQUE clause through this string.
     */
    public static final String USERACCOUNT_ID = "useraccount_id";

    /**
     * Must likewise equal UserModuleColumn.APPLICATION_ID.toString() for the UNIQUE clause to
     * refer to the defined column.
     */
    public static final String APPLICATION_ID = "application_id";

    public static final UserModuleTable TABLE = new UserModuleTable();

    /**
     * Declaration order gives getItem's positions: the account id is 0 and the application id is
     * 1.
     */
    public static enum UserModuleColumn implements SqliteColumn {
        USERACCOUNT_ID(INTEGER, NULL),
        APPLICATION_ID(INTEGER, NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private UserModuleColumn(final SqliteType sqliteType, final SqliteDefault sqliteDefault) {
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
            return toString() + " " + mSqliteType.getSqliteName();
        }

    }

    /**
     * There is no primary key. UNIQUE over the pair with ON CONFLICT REPLACE means inserting a
     * pair that already exists replaces that row, so each account and application pair appears at
     * most once. Both ids are NOT NULL.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + UserModuleColumn.USERACCOUNT_ID.getSqliteDefn() + " NOT NULL,"
                + UserModuleColumn.APPLICATION_ID.getSqliteDefn() + " NOT NULL, UNIQUE(" + USERACCOUNT_ID + ", "
                + APPLICATION_ID + ") ON CONFLICT REPLACE );");
    }

    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private UserModuleTable() {
        super();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return UserModuleColumn.values();
    }

    public String getDefaultSortOrder() {
        return null;
    }

    @Override
    public UserModuleData getItem(Cursor cursor) {
        Long userId = DbUtils.getLong(cursor, 0, UserModuleColumn.USERACCOUNT_ID);
        Long moduleId = DbUtils.getLong(cursor, 1, UserModuleColumn.APPLICATION_ID);
        return new UserModuleData(userId, moduleId);
    }

    @Override
    public ContentValues setItem(final UserModuleData item) {
        ContentValues val = new ContentValues();
        DbUtils.put(val, UserModuleColumn.USERACCOUNT_ID, item.getUserId());
        DbUtils.put(val, UserModuleColumn.APPLICATION_ID, item.getModuleId());
        return val;
    }

}
