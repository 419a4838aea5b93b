/*
 * Stores named preference values per user and module in the "user_preference" table. The column
 * enum supplies names and types, and createTable builds the schema from them. getItem reads
 * positions 0 to 3 in enum order, setItem writes all four columns, and getDefaultSortOrder orders
 * rows by preference name. The private constructor leaves TABLE as the only instance.
 */
package com.welvavex.unity.db.config.sql;

import static com.welvavex.common.db.SqliteDefault.NULL;
import static com.welvavex.common.db.SqliteType.INTEGER;
import static com.welvavex.common.db.SqliteType.TEXT;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.UserPreferenceData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class UserPreferenceTable extends ConfigTable<UserPreferenceData> {

    public static final String TABLE_NAME = "user_preference";

    public static final UserPreferenceTable TABLE = new UserPreferenceTable();

    /**
     * Declaration order fixes getItem's positions: USER_ID is 0, MODULE_ID is 1, PREFERENCE_NAME
     * is 2 and PREFERENCE_VALUE is 3.
     */
    public static enum UserPreferenceColumn implements
            SqliteColumn {
        USER_ID(INTEGER, NULL),
        MODULE_ID(INTEGER, NULL),
        PREFERENCE_NAME(TEXT, NULL),
        PREFERENCE_VALUE(TEXT, NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private UserPreferenceColumn(final SqliteType sqliteType,
                final SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        /**
         * The constant name in lower case becomes the SQL column name, so PREFERENCE_NAME becomes
         * "preference_name".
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

        public String getSqliteDefn() {
            return toString() + " " + mSqliteType.getSqliteName();
        }

    }

    /**
     * User id, module id and preference name are NOT NULL, while the value may be NULL. There is
     * no primary key or unique constraint, so inserting the same user, module and name twice keeps
     * both rows rather than replacing one.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                                   + UserPreferenceColumn.USER_ID.getSqliteDefn()
                                   + " NOT NULL,"
                                   + UserPreferenceColumn.MODULE_ID.getSqliteDefn()
                                   + " NOT NULL,"
                                   + UserPreferenceColumn.PREFERENCE_NAME
                                   .getSqliteDefn() + " NOT NULL,"
                                   + UserPreferenceColumn.PREFERENCE_VALUE.getSqliteDefn()
                                   + ");");
    }

    /**
     * IF EXISTS lets this run whether or not createTable has been called.
     */
    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private UserPreferenceTable() {
        super();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return UserPreferenceColumn.values();
    }

    /**
     * Concatenation goes through toString, giving "preference_name ASC", so rows come back
     * alphabetically by preference name.
     */
    public String getDefaultSortOrder() {
        return UserPreferenceColumn.PREFERENCE_NAME + " ASC";
    }

    @Override
    public UserPreferenceData getItem(final Cursor cursor) {
        Long userId = DbUtils.getLong(cursor, 0,
                UserPreferenceColumn.USER_ID);
        Long moduleId = DbUtils.getLong(cursor, 1,
                UserPreferenceColumn.MODULE_ID);
        String preferenceName = DbUtils.getString(cursor, 2,
                UserPreferenceColumn.PREFERENCE_NAME);
        String preferenceValue = DbUtils.getString(cursor, 3,
                UserPreferenceColumn.PREFERENCE_VALUE);
        return new UserPreferenceData(userId, moduleId, preferenceName,
                preferenceValue);
    }

    @Override
    public ContentValues setItem(final UserPreferenceData item) {
        ContentValues val = new ContentValues();
        DbUtils.put(val, UserPreferenceColumn.USER_ID, item.getUserId());
        DbUtils.put(val, UserPreferenceColumn.MODULE_ID,
                item.getModuleId());
        DbUtils.put(val, UserPreferenceColumn.PREFERENCE_NAME,
                item.getPreferenceName());
        DbUtils.put(val, UserPreferenceColumn.PREFERENCE_VALUE,
                item.getPreferenceValue());
        return val;
    }

}
