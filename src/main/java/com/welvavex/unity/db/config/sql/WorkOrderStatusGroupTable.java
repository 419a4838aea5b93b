/*
 * Stores pairs of work order status id and group id in the table workorderstatus_group, converting
 * between WorkOrderStatusGroupData and rows. getItem reads the two enum columns from cursor
 * positions 0 and 1, and setItem writes them under the same names. createTable declares both
 * columns NOT NULL but gives the table no key or unique constraint, so the same status and group
 * pair can be stored more than once.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class WorkOrderStatusGroupTable extends ConfigTable<WorkOrderStatusGroupData>
{
	public enum WorkOrderStatusGroupColumn implements SqliteColumn
	{
		WORKORDERSTATUS_ID(SqliteType.INTEGER, SqliteDefault.NULL),
		GROUP_ID(SqliteType.INTEGER, SqliteDefault.NULL);

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;

		private WorkOrderStatusGroupColumn(SqliteType sqliteType, SqliteDefault sqliteDefault)
		{
			mSqliteType = sqliteType;
			mSqliteDefault = sqliteDefault;
		}

		/**
		 * Both cases return exactly what the default branch would derive from name(). Because they
		 * are written out, the SQL names stay fixed even if a constant is renamed. No current
		 * constant reaches the default branch.
		 */
		@Override
		public String toString()
		{
			switch (this)
			{
				case WORKORDERSTATUS_ID: //explicitly naming the column for clarity.
					return "workorderstatus_id";
				case GROUP_ID:
					return "group_id";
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

	public static final WorkOrderStatusGroupTable TABLE = new WorkOrderStatusGroupTable();

	public static final String TABLE_NAME = "workorderstatus_group";

	private WorkOrderStatusGroupTable() {}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	public SqliteColumn[] getSqliteColumns()
	{
		return WorkOrderStatusGroupColumn.values();
	}

	/**
	 * No default ordering is defined for this table; null is returned.
	 */
	public String getDefaultSortOrder()
	{
		return null;
	}

	@Override
	public WorkOrderStatusGroupData getItem(Cursor cursor)
	{
		Long workOrderStatusId = DbUtils.getLong(cursor, 0, WorkOrderStatusGroupColumn.WORKORDERSTATUS_ID);
		Long groupId = DbUtils.getLong(cursor, 1, WorkOrderStatusGroupColumn.GROUP_ID);

		// The data object takes the ids in the same order they are read: status id first, then
		// group id.
		return new WorkOrderStatusGroupData(workOrderStatusId, groupId); //the entire contents of cursor row here
	}

	@Override
	public ContentValues setItem(WorkOrderStatusGroupData workOrderStatusGroupData)
	{
		ContentValues initialValues = new ContentValues();
		DbUtils.put(initialValues, WorkOrderStatusGroupColumn.WORKORDERSTATUS_ID, workOrderStatusGroupData.getWorkOrderStatusId());
		DbUtils.put(initialValues, WorkOrderStatusGroupColumn.GROUP_ID, workOrderStatusGroupData.getGroupId());
		return initialValues;
	}
	
	public static void createTable(SQLiteDatabase database)
	{
		// A row lacking either id is rejected by the NOT NULL constraints.
		database.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
				WorkOrderStatusGroupColumn.WORKORDERSTATUS_ID.getSqliteDefn() + " NOT NULL," +
				WorkOrderStatusGroupColumn.GROUP_ID.getSqliteDefn() + " NOT NULL" +
				");");
	}

	/**
	 * IF EXISTS keeps this from failing when the table is absent.
	 */
	public static void destroyTable(SQLiteDatabase database)
	{
		//Drop the work order status group table
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
}
