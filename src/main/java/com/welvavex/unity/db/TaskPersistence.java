/*
 * Backs task ids and task results with rows of the tasks table in the global database. getNextId
 * inserts an empty row and uses its row id as the task id; storePersistentResult later fills that
 * row's finished time, status and payload, getPersistentResult reads them back, and
 * clearPersistentResult nulls them again while keeping the row. A row reads as having no result
 * until both finished time and status are set. Each database access takes a writable database from
 * the helper and releases it in a finally block, even when the query throws.
 */
package com.welvavex.unity.db;

import android.content.ContentValues;
import android.database.Cursor;

import android.util.Log;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.Date;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Generates task ids and stores task results in the tasks table of the global database.
 * When a task is done, it can write the result, and the caller can retrieve the result.
 */
public class TaskPersistence implements TaskIdGenerator, TaskResultStore<SimpleTaskResult> {

	@Override
	public long getNextId() {
		// Empty values make the insert name STATUS as the null column hack, so a row with all-null
		// result columns is created; the returned row id, or -1 on failure, becomes the task id.
		return insert(new ContentValues());
	}

	@Override
	public void storePersistentResult(long taskId, SimpleTaskResult result) {
		// Only updates an existing row, so the id must come from getNextId; a missing row is
		// logged, not created.
		boolean updateOk = update(taskId, result);
		if (updateOk) {
			if (LogUtils.isLoggable(Log.VERBOSE)) {
				LogUtils.v("Wrote task result for task " + taskId + " to db");
			}
		} else {
			LogUtils.e("Unable to store task result to db for task " + taskId);
		}
	}

	@Override
	public SimpleTaskResult getPersistentResult(long taskId) {
		return findById(taskId);
	}

	@Override
	public void clearPersistentResult(long taskId) {
		ContentValues values = new ContentValues();
		// Nulling finished time and status makes findById return null for this task afterwards,
		// while the row and its id remain.
		DbUtils.put(values, TaskTable.TaskColumn.FINISHED, (Long)null);
		DbUtils.put(values, TaskTable.TaskColumn.STATUS, (String)null);
		DbUtils.put(values, TaskTable.TaskColumn.PAYLOAD, (String)null);
		boolean updateOk = update(taskId, values);
		if (!updateOk) {
			LogUtils.e("Unable to clear task result for task " + taskId);
		}
	}

	@Override
	public void clearAll() {
		SQLiteOpenHelper helper = getHelper();
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			// A null where clause deletes every row, so ids handed out earlier no longer have rows
			// to update.
			int rows = database.delete("tasks", null, null);
			if (LogUtils.isLoggable(Log.VERBOSE)) {
				LogUtils.v("Deleted " + rows + " task(s) from database");
			}
		} finally {
			helper.release(database);
		}
	}

	private static SQLiteOpenHelper getHelper() {
		return DatabaseManager.getInstance().get("global.db");
	}
	
	private static final String[] PROJECTION =
		{TaskTable.TaskColumn.FINISHED.toString(),
		TaskTable.TaskColumn.STATUS.toString(),
		TaskTable.TaskColumn.PAYLOAD.toString()};
	
	private static SimpleTaskResult findById(long taskId) {
		SQLiteOpenHelper helper = getHelper();
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			Cursor cursor = null;
			try {
				
				// Column indexes 0, 1 and 2 used below follow the order of PROJECTION.
				cursor = database.query("tasks", PROJECTION, TaskTable.TaskColumn._ID + " = ?",
						new String[]{String.valueOf(taskId)}, null, null, null);
				if (cursor.moveToFirst()) {
					Long finishedTime = DbUtils.getLong(cursor, 0, TaskTable.TaskColumn.FINISHED);
					String statusStr = DbUtils.getString(cursor, 1, TaskTable.TaskColumn.STATUS);
					if (finishedTime == null || statusStr == null) {
						return null;
					}
					Date timestamp = new Date(finishedTime);
					// The stored text is the enum constant name written by update; a name that is
					// not a constant makes valueOf throw IllegalArgumentException.
					WebServiceException.ErrorStatus status = WebServiceException.ErrorStatus.valueOf(statusStr);
					String payload = DbUtils.getString(cursor, 2, TaskTable.TaskColumn.PAYLOAD);
					return new SimpleTaskResult(timestamp, status, payload);
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		} finally {
			helper.release(database);
		}
		return null;
	}
	
	protected long insert(ContentValues values) {
		SQLiteOpenHelper helper = getHelper();
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			return database.insertWithOnConflict("tasks", TaskTable.TaskColumn.STATUS.toString(), values, SQLiteDatabase.CONFLICT_IGNORE);
		} finally {
			helper.release(database);
		}
	}
	
	private static boolean update(long taskId, SimpleTaskResult taskResult) {
		ContentValues values = new ContentValues();
		// A null timestamp stores a null finished time, which findById then treats as no result.
		DbUtils.put(values, TaskTable.TaskColumn.FINISHED, taskResult.getTimestamp() == null ? null : taskResult.getTimestamp().getTime());
		DbUtils.put(values, TaskTable.TaskColumn.STATUS, taskResult.getStatus().toString());
		DbUtils.put(values, TaskTable.TaskColumn.PAYLOAD, taskResult.getPayload());
		return update(taskId, values);
	}
	
	private static boolean update(long taskId, ContentValues values) {
		// Matches on the row id, so true means at least one row had that id.
		int rowCount = update(TaskTable.TaskColumn._ID + " = ?", new String[]{String.valueOf(taskId)}, values);
		return rowCount > 0;
	}

	private static int update(String where, String[] whereArgs, ContentValues values) {
		SQLiteOpenHelper helper = getHelper();
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			int rows = 0;
			try {
				rows = database.update("tasks", values, where, whereArgs);
			} catch (SQLException e) {
				LogUtils.e("Unexpected " + e.getClass().getName(), e);
				// Logged and then rethrown, so callers still see the failure.
				throw e;
			}
			if (rows == 0) {
				if (LogUtils.isLoggable(Log.VERBOSE)) {
					LogUtils.v("No update in " + "tasks" + " table"  +
							" WHERE " + where);
				}
			} else {
				if (LogUtils.isLoggable(Log.VERBOSE)) {
					LogUtils.v("Updated " + values.size() + " field(s) for " + rows + " item(s)" +
							" in " + "tasks" + " table" +
							" WHERE " + where);
				}
			}
			return rows;
		} finally {
			helper.release(database);
		}
	}

}
