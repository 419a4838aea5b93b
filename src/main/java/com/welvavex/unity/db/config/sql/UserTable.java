/*
 * Maps user accounts between UserData objects and rows of the SQLite table useraccount. The
 * UserColumn enum supplies each column's name and type, and createTable joins these into the
 * CREATE TABLE statement. getItem passes each column with a cursor position from 0 to 10 that
 * matches the enum's declaration order, so the cursor is expected to hold the columns in that
 * order. setItem writes the same columns into ContentValues under their names. All callers share
 * the single instance TABLE, while createTable and destroyTable are static and act on the database
 * they are given.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.UserData;

import java.util.Date;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class UserTable extends ConfigTable<UserData>
{	
	/**
	 * Each constant names one column of useraccount and records its SQLite type and default.
	 * Declaration order matters because the cursor positions in getItem follow it, and
	 * getSqliteColumns returns values() in this order.
	 */
	public enum UserColumn implements SqliteColumn
	{
		_ID(SqliteType.INTEGER, SqliteDefault.NULL),
		USERNAME(SqliteType.TEXT, SqliteDefault.NULL),
		DISPLAYNAME(SqliteType.TEXT, SqliteDefault.NULL),
		PASSWORDEXPIRY(SqliteType.INTEGER, SqliteDefault.NULL),
		LOCAL_PASSWORD_HASH(SqliteType.TEXT, SqliteDefault.NULL),
		LOCAL_FULL_USERNAME(SqliteType.TEXT, SqliteDefault.NULL),
		ACTIVE(SqliteType.INTEGER, SqliteDefault.NULL),
		IS_SUPERVISOR(SqliteType.INTEGER, SqliteDefault.NULL),
		IS_TECHNICIAN(SqliteType.INTEGER, SqliteDefault.NULL),
		IS_RTU_MANAGER(SqliteType.INTEGER, SqliteDefault.EMPTY),
		HAVE_LOGGED_IN(SqliteType.INTEGER, SqliteDefault.EMPTY);

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;

		private UserColumn(SqliteType sqliteType, SqliteDefault sqliteDefault)
		{
			mSqliteType = sqliteType;
			mSqliteDefault = sqliteDefault;
		}

		/**
		 * Gives the column name used in SQL. _ID becomes the Android BaseColumns name "_id", and
		 * every other constant becomes its lower-cased name, so IS_RTU_MANAGER becomes
		 * "is_rtu_manager".
		 */
		@Override
		public String toString()
		{
			switch (this)
			{
				case _ID:
					return BaseColumns._ID;
				default:
					return name().toLowerCase();
			}
		}

		public SqliteType getSqliteType()
		{
			return mSqliteType;
		}

		public SqliteDefault getSqliteDefault()
		{
			return mSqliteDefault;
		}

		/**
		 * Builds the column's definition fragment: the name, a space, then the type's SQL name.
		 * createTable appends constraints to this fragment.
		 */
		public String getSqliteDefn()
		{
			return toString() + " " + mSqliteType.getSqliteName();
		}
	}

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final UserTable TABLE = new UserTable();

	public static final String TABLE_NAME = "useraccount";

	private UserTable() {}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	public SqliteColumn[] getSqliteColumns()
	{
		return UserColumn.values();
	}

	@Override
	public UserData getItem(Cursor cursor)
	{
		Long id = DbUtils.getLong(cursor, 0, UserColumn._ID);
		String userName = DbUtils.getString(cursor, 1, UserColumn.USERNAME);
		String displayName = DbUtils.getString(cursor, 2, UserColumn.DISPLAYNAME);
		Date passwordExpiry = DbUtils.getDate(cursor, 3, UserColumn.PASSWORDEXPIRY);
		String localPasswordHash = DbUtils.getString(cursor, 4, UserColumn.LOCAL_PASSWORD_HASH);
		String localFullUsername = DbUtils.getString(cursor, 5, UserColumn.LOCAL_FULL_USERNAME);
		boolean active = DbUtils.getBoolean(cursor, 6, UserColumn.ACTIVE);
		boolean isSupervisor = DbUtils.getBoolean(cursor, 7, UserColumn.IS_SUPERVISOR);
		boolean isTechnician = DbUtils.getBoolean(cursor, 8, UserColumn.IS_TECHNICIAN);
		boolean isRtuManager = DbUtils.getBoolean(cursor, 9, UserColumn.IS_RTU_MANAGER);
		boolean haveLoggedIn = DbUtils.getBoolean(cursor, 10, UserColumn.HAVE_LOGGED_IN);
		// Nothing read from this row fills the four null arguments.
		return new UserData(id, userName, displayName, passwordExpiry, localPasswordHash, localFullUsername, null, null, null, null, active, isSupervisor, isTechnician, isRtuManager, haveLoggedIn);
	}

	@Override
	public ContentValues setItem(UserData userdata)
	{
		ContentValues initialValues = new ContentValues();
		DbUtils.put(initialValues, UserColumn._ID, userdata.getId());
		DbUtils.put(initialValues, UserColumn.USERNAME, userdata.getUsername());
		DbUtils.put(initialValues, UserColumn.DISPLAYNAME, userdata.getDisplayName());
		DbUtils.put(initialValues, UserColumn.PASSWORDEXPIRY, userdata.getPasswordExpiry());
		DbUtils.put(initialValues, UserColumn.LOCAL_PASSWORD_HASH, userdata.getLocalPasswordHash());
		DbUtils.put(initialValues, UserColumn.LOCAL_FULL_USERNAME, userdata.getLocalFullUsername());
		DbUtils.put(initialValues, UserColumn.ACTIVE, userdata.isActive());
		DbUtils.put(initialValues, UserColumn.IS_SUPERVISOR, userdata.isSupervisor());
		DbUtils.put(initialValues, UserColumn.IS_TECHNICIAN, userdata.isTechnician());
		DbUtils.put(initialValues, UserColumn.IS_RTU_MANAGER, userdata.isRTUManager());
		DbUtils.put(initialValues, UserColumn.HAVE_LOGGED_IN, userdata.haveLoggedIn());
		return initialValues;
	}

	/**
	 * The _id column is the primary key with ON CONFLICT REPLACE, so inserting a row whose _id
	 * already exists deletes the old row and stores the new one. Saving user 7 twice therefore
	 * leaves one row holding the later values. Username and display name are NOT NULL, so a row
	 * missing either one is rejected.
	 */
	public static void createTable(SQLiteDatabase database)
	{
		//Create the user account table
		database.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
			UserColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE," +
			UserColumn.USERNAME.getSqliteDefn() + " NOT NULL," +
			UserColumn.DISPLAYNAME.getSqliteDefn() + " NOT NULL," +
			UserColumn.PASSWORDEXPIRY.getSqliteDefn() + "," +
			UserColumn.LOCAL_PASSWORD_HASH.getSqliteDefn() + "," +
			UserColumn.LOCAL_FULL_USERNAME.getSqliteDefn() + "," +
			UserColumn.ACTIVE.getSqliteDefn() + "," +
			UserColumn.IS_SUPERVISOR.getSqliteDefn() + "," +
			UserColumn.IS_TECHNICIAN.getSqliteDefn() + "," +
			UserColumn.IS_RTU_MANAGER.getSqliteDefn() + "," +
			UserColumn.HAVE_LOGGED_IN.getSqliteDefn() +
		");");
	}

	/**
	 * IF EXISTS keeps this from failing when the table was never created.
	 */
	public static void destroyTable(SQLiteDatabase database)
	{
		//Drop the user account table
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

	}
}
