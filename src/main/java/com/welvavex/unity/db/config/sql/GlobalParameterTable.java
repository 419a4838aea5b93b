/*
 * Maps global parameters to and from the globalparameter SQLite table, keyed by an integer _id
 * that replaces any row with the same id on insert. GlobalParameterColumn names the six columns.
 * createTable emits them in declaration order, getItem reads them back by position into a
 * GlobalParameterData, and setItem builds ContentValues from one. The user account is kept only as
 * its id: setItem stores that id, and getItem rebuilds a bare AbstractModel around it.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.GlobalParameterData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class GlobalParameterTable extends ConfigTable<GlobalParameterData> {
	
	public static final String TABLE_NAME = "globalparameter";
	
	/**
	 * getItem reads positions 0 to 5 in this declaration order, matching the column order in
	 * createTable.
	 */
	public static enum GlobalParameterColumn implements SqliteColumn {
		_ID             (SqliteType.INTEGER, SqliteDefault.NULL), 
		DESCRIPTION     (SqliteType.TEXT, SqliteDefault.NULL),
		NAME            (SqliteType.TEXT, SqliteDefault.NULL),
		VAL             (SqliteType.TEXT, SqliteDefault.NULL),
		USERACCOUNT     (SqliteType.INTEGER, SqliteDefault.NULL),
		APPLICATION     (SqliteType.INTEGER, SqliteDefault.NULL);
		
		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;
		
		private GlobalParameterColumn(final SqliteType sqliteType, 
		        final SqliteDefault sqliteDefault) {
		    mSqliteType = sqliteType;
		    mSqliteDefault = sqliteDefault;
		}
		
		@Override
		public String toString() {
			switch(this) {
			case _ID:
				return "_id";
			default:
				return name().toLowerCase();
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

    public static final GlobalParameterTable TABLE = 
            new GlobalParameterTable();
	
	public static void createTable(final SQLiteDatabase sqliteDatabase) {
		// Besides the _id primary key, only name is NOT NULL; description, val, useraccount and
		// application may be NULL.
		sqliteDatabase.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ GlobalParameterColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE,"
				+ GlobalParameterColumn.DESCRIPTION.getSqliteDefn() + ","
				+ GlobalParameterColumn.NAME.getSqliteDefn() + " NOT NULL,"
				+ GlobalParameterColumn.VAL.getSqliteDefn() + " ,"
				+ GlobalParameterColumn.USERACCOUNT.getSqliteDefn() + " ,"
				+ GlobalParameterColumn.APPLICATION.getSqliteDefn() + 
				");");
	}
	
    public static void destroyTable(final SQLiteDatabase sqliteDatabase) {
        sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
	
	private GlobalParameterTable() {
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	public SqliteColumn[] getSqliteColumns() {
		return GlobalParameterColumn.values();
	}
	
	@Override
	public GlobalParameterData getItem(final Cursor cursor) {
		final Long id = DbUtils.getLong(cursor, 0, GlobalParameterColumn._ID);
		final String description = DbUtils.getString(cursor, 1, GlobalParameterColumn.DESCRIPTION);
		final String name = DbUtils.getString(cursor, 2, GlobalParameterColumn.NAME);
		final String val = DbUtils.getString(cursor, 3, GlobalParameterColumn.VAL);
		final Long userAccount = DbUtils.getLong(cursor, 4, GlobalParameterColumn.USERACCOUNT);
        // application is passed through as a plain Long, unlike the user account, which is wrapped
        // in a model below.
        final Long application = DbUtils.getLong(cursor, 5, GlobalParameterColumn.APPLICATION);
        
        // Only the id of the user account is stored in this table.
        AbstractModel userAccountData = null;
        // A NULL useraccount gives a null user account rather than a model without an id. For a
        // stored value of 42, the result is an AbstractModel on which only setId(42) has been
        // called.
        if (null != userAccount) {
            userAccountData = new AbstractModel();
            userAccountData.setId(userAccount);
        }
		return new GlobalParameterData(id, description, name, val, userAccountData, application);
	}

	@Override
	public ContentValues setItem(final GlobalParameterData data) {
		final ContentValues contentValues = new ContentValues();
		
		DbUtils.put(contentValues, GlobalParameterColumn._ID, data.getId());
		DbUtils.put(contentValues, GlobalParameterColumn.DESCRIPTION, data.getDescription());
		DbUtils.put(contentValues, GlobalParameterColumn.NAME, data.getName());
		DbUtils.put(contentValues, GlobalParameterColumn.VAL, data.getVal());

        // The null check stores NULL instead of calling getId on a missing user account, which
        // would throw. getItem later turns that NULL back into a null user account.
        DbUtils.put(contentValues, GlobalParameterColumn.USERACCOUNT,
                data.getUserAccount() == null ? null : data.getUserAccount().getId());
		
		DbUtils.put(contentValues, GlobalParameterColumn.APPLICATION, data.getApplication());
		
		return contentValues;
	}
}
