/*
 * Stores triples of work order type id, from-status id and action id in the table
 * workordertype_action, converting them to and from WorkOrderTypeStatusActionData. Each column
 * name is the lower-cased enum constant name. getItem reads the three columns at cursor positions
 * 0 to 2, and setItem writes them under those names. createTable makes the whole triple unique, so
 * the table holds each combination at most once.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.WorkOrderTypeStatusActionData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class WorkOrderTypeStatusActionTable extends ConfigTable<WorkOrderTypeStatusActionData>
{
	public enum WorkOrderTypeStatusActionColumn implements SqliteColumn
	{
		WORKORDERTYPE_ID(SqliteType.INTEGER, SqliteDefault.NULL),
		FROMSTATUS_ID(SqliteType.INTEGER, SqliteDefault.NULL),
		ACTION_ID(SqliteType.INTEGER, SqliteDefault.NULL);

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;

		private WorkOrderTypeStatusActionColumn(SqliteType sqliteType, SqliteDefault sqliteDefault)
		{
			mSqliteType = sqliteType;
			mSqliteDefault = sqliteDefault;
		}

		/**
		 * Each column name is the constant name lower-cased; for example, FROMSTATUS_ID gives
		 * "fromstatus_id". createTable also concatenates the constants straight into its UNIQUE
		 * clause, and that concatenation calls this method.
		 */
		@Override
		public String toString()
		{
			return name().toLowerCase();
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

	public static final WorkOrderTypeStatusActionTable TABLE = new WorkOrderTypeStatusActionTable();

	/**
	 * The table name is not derived from the class name, so queries must use this constant.
	 */
	public static final String TABLE_NAME = "workordertype_action";

	private WorkOrderTypeStatusActionTable() {}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	public SqliteColumn[] getSqliteColumns()
	{
		return WorkOrderTypeStatusActionColumn.values();
	}

	/**
	 * No default ordering is defined for this table; null is returned.
	 */
	public String getDefaultSortOrder()
	{
		return null;
	}

	@Override
	public WorkOrderTypeStatusActionData getItem(Cursor cursor)
	{
		//Column indexes follow the ordinal position of the columns in this class
		Long workOrderTypeId = DbUtils.getLong(cursor, 0, WorkOrderTypeStatusActionColumn.WORKORDERTYPE_ID);
		Long fromStatusId = DbUtils.getLong(cursor, 1, WorkOrderTypeStatusActionColumn.FROMSTATUS_ID);
		Long actionId = DbUtils.getLong(cursor, 2, WorkOrderTypeStatusActionColumn.ACTION_ID);

		return new WorkOrderTypeStatusActionData(workOrderTypeId, fromStatusId, actionId); //the entire contents of cursor row here				
	}

	@Override
	public ContentValues setItem(WorkOrderTypeStatusActionData value)
	{
		ContentValues initialValues = new ContentValues();

		DbUtils.put(initialValues, WorkOrderTypeStatusActionColumn.WORKORDERTYPE_ID, value.getWorkOrderTypeId());
		DbUtils.put(initialValues, WorkOrderTypeStatusActionColumn.FROMSTATUS_ID, value.getFromStatusId());
		DbUtils.put(initialValues, WorkOrderTypeStatusActionColumn.ACTION_ID, value.getActionId());

		return initialValues;
	}
	
	public static void createTable(SQLiteDatabase database)
	{
		// UNIQUE(...) ON CONFLICT REPLACE covers all three columns together. Inserting a triple
		// that already exists, such as type 4, status 2, action 9 twice, deletes the old row and
		// keeps one instead of failing. Triples that differ in any column are kept side by side. A
		// null in any column is rejected by NOT NULL.
		database.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
				WorkOrderTypeStatusActionColumn.WORKORDERTYPE_ID.getSqliteDefn() + " NOT NULL," +
				WorkOrderTypeStatusActionColumn.FROMSTATUS_ID.getSqliteDefn() + " NOT NULL," +
				WorkOrderTypeStatusActionColumn.ACTION_ID.getSqliteDefn() + " NOT NULL, UNIQUE(" + WorkOrderTypeStatusActionColumn.WORKORDERTYPE_ID + ", " + WorkOrderTypeStatusActionColumn.FROMSTATUS_ID + ", " + WorkOrderTypeStatusActionColumn.ACTION_ID + " ) ON CONFLICT REPLACE );");
	}

	/**
	 * IF EXISTS keeps this from failing when the table is absent.
	 */
	public static void destroyTable(SQLiteDatabase database)
	{
		//Drop the work order action table
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

	}

}
