/*
 * Keeps work order statuses, each an id and a description, in the table workorderstatus and
 * converts rows to and from WorkOrderStatusData. The enum gives the two column names, _id and
 * description. createTable joins them into the schema, and getItem reads them at cursor positions
 * 0 and 1.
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
import com.welvavex.unity.db.config.WorkOrderStatusData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class WorkOrderStatusTable extends ConfigTable<WorkOrderStatusData>
{
	public enum WorkOrderStatusColumn implements SqliteColumn
	{
		_ID(SqliteType.INTEGER, SqliteDefault.NULL),
		DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL);

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;

		private WorkOrderStatusColumn(SqliteType sqliteType, SqliteDefault sqliteDefault)
		{
			mSqliteType = sqliteType;
			mSqliteDefault = sqliteDefault;
		}

		/**
		 * _ID maps to the Android BaseColumns name "_id"; DESCRIPTION becomes "description".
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

		public String getSqliteDefn()
		{
			return toString() + " " + mSqliteType.getSqliteName();
		}
	}

	public static final WorkOrderStatusTable TABLE = new WorkOrderStatusTable();
	
	public static final String TABLE_NAME = "workorderstatus";

	private WorkOrderStatusTable() {}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	public SqliteColumn[] getSqliteColumns()
	{
		return WorkOrderStatusColumn.values();
	}

	/**
	 * No default ordering is defined for this table; null is returned.
	 */
	public String getDefaultSortOrder()
	{
		return null;
	}

	@Override
	public WorkOrderStatusData getItem(Cursor cursor)
	{
		Long id = DbUtils.getLong(cursor, 0, WorkOrderStatusColumn._ID);
		String description = DbUtils.getString(cursor, 1, WorkOrderStatusColumn.DESCRIPTION);

		return new WorkOrderStatusData(id, description); //the entire contents of cursor row here
	}

	@Override
	public ContentValues setItem(WorkOrderStatusData workOrderStatusData)
	{
		ContentValues initialValues = new ContentValues();
		DbUtils.put(initialValues, WorkOrderStatusColumn._ID, workOrderStatusData.getId());
		DbUtils.put(initialValues, WorkOrderStatusColumn.DESCRIPTION, workOrderStatusData.getDescription());
		return initialValues;
	}
	
	public static void createTable(SQLiteDatabase database)
	{
		// With _id as PRIMARY KEY ON CONFLICT REPLACE, inserting status 3 a second time replaces
		// the existing status 3 row instead of failing. A null description is rejected by NOT
		// NULL.
		database.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
				WorkOrderStatusColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE," +
				WorkOrderStatusColumn.DESCRIPTION.getSqliteDefn() + " NOT NULL);");
	}

	/**
	 * IF EXISTS keeps this from failing when the table is absent.
	 */
	public static void destroyTable(SQLiteDatabase database)
	{
		//Drop the work order status table
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}	
}
