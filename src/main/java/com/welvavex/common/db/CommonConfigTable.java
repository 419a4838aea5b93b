/*
 * Maps rows of one SQLite table to objects of type T and back, with subclasses supplying the
 * conversion (getItem, setItem), the columns, the table name and the database helper. Every
 * operation takes a useTemp flag that picks the helper through getHelper. It then opens a readable
 * or writable database, runs the statement, walks the cursor and closes it in a finally block.
 * Operations that take id collections split long IN lists into chunks of at most
 * SQLITE_PARAMETER_LIMIT parameters and merge the chunk results into one list, map or count. On
 * SQLException several query methods and bulkInsert rethrow only when useTemp is true and
 * otherwise return what they gathered. Scalar queries, raw id queries, exists, update and delete
 * always rethrow, while insert turns the failure into -1.
 */
package com.welvavex.common.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.collect.Multimap;
import com.welvavex.common.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.impl.MySimpleLoggerFactory;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Base class for a database table used to store and retrieve objects of type T.<p/>
 * <p/>
 * This base class is designed to be extended and the following methods implemented:
 * <ul>
 * <li>{@link #setItem(Object)} </li>
 * <li>{@link #getItem(android.database.Cursor)}</li>
 * <li>{@link #getSqliteColumns()}</li>
 * <li>{@link #getTableName()}</li>
 * <li>{@link #getHelper(boolean)}</li>
 * </ul>
 *
 * @param <T> The type of object the table holds.
 */
@SuppressWarnings({"unchecked", "SameParameterValue", "UnusedDeclaration"})
public abstract class CommonConfigTable<T> implements SqliteTable<T> {

	/**
	 * SQLite supports a maximum of 999 SQL parameters, so, when running queries with "IN",
	 * wrap the query in multiple queries to comply with this limit
	 */
	public static final int SQLITE_PARAMETER_LIMIT = 999;
	public static final int CHILD_WO_BACKWARD_COMPATIBILITY_ID = -2;

	// Cached by calling the subclass's getTableName() while this base class is being constructed.
	// It feeds only log messages; the queries call getTableName() afresh each time.
	private final String tableName = getTableName();
	private static final MySimpleLoggerFactory mySimpleLoggerFactory = new MySimpleLoggerFactory(true);
	// Used only to test whether debug or trace output is enabled before building costly messages;
	// the messages themselves go through LogUtils.
	private static final Logger Log = mySimpleLoggerFactory.getLogger(String.valueOf(CommonConfigTable.class), true);

	/**
	 * Return the stored value, given an ID, or null if none exists
	 *
	 * @param itemId The item id
	 * @return The stored item, or null if none exists
	 */
	public T queryById(boolean useTemp, long itemId) {
		// The id is concatenated into the selection as "_id=" + itemId with no order clause, and
		// only the first cursor row is converted. When nothing matches, or a SQLException occurs
		// with useTemp false, null is returned; with useTemp true the exception is rethrown after
		// logging.
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] projection = getDefaultProjection();
		T item = null;
		try {
			Cursor cursor = db.query(getTableName(), projection, "_id=" + itemId, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToNext()) {
						item = getItem(cursor);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			if (useTemp) {
				throw e;
			}
		}
		return item;
	}

	public T querySingleItem(boolean useTemp, String where, String[] selectArgs) {
		// More than one match is logged as an error but still yields the first item, which under
		// the default "_id ASC" order is the one with the lowest _id.
		List<T> ts = query(useTemp, where, selectArgs);
		int size = ts.size();
		if (size == 0) {
			return null;
		}
		else if (size > 1) {
			LogUtils.e("Unexpected " + size + " results from " + tableName + " with query '" + where + "'");
		}
		return ts.get(0);
	}

	/**
	 * List version of multi-item query. Logs an error when the number of results differs from
	 * the number of ids.
	 */
	public List<T> queryByIds(boolean useTemp, Collection<Long> ids) {
		int count = ids.size();
		// Builds a single IN list for all ids, requesting count tokens from DbUtils, and does not
		// split at SQLITE_PARAMETER_LIMIT as the map version below does.
		String where = "_id IN (" + DbUtils.getWhereTokens(count) + ")";
		String[] selectionArgs = DbUtils.getSelectionArgs(ids);
		List<T> results = query(useTemp, where, selectionArgs);

		int resultsSize = results.size();
		// A mismatch arises when some ids have no row or when ids holds duplicates, since a row is
		// returned once however often its id appears; e.g. ids 3, 3, 7 with both rows present give
		// 2 results for a count of 3.
		if (resultsSize != count) {
			LogUtils.e("Unexpected " + resultsSize + " results from " + tableName + " for " + count + " id(s) with query '" + where + "'");
			if (Log.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder(ids.size() * 3);
				// The dump is sorted on a copy, so the caller's collection keeps its order.
				List<Long> sortedList = new ArrayList<>(ids);
				Collections.sort(sortedList);
				sb.append(" ids: ");
				for (Long i : sortedList) {
					sb.append(i).append(",");
				}

				LogUtils.d(sb.toString());
			}
		}
		return results;
	}

	/**
	 * Map version of multi-item query. Splits the query when the ids exceed the SQLite parameter
	 * limit; a null id collection queries all items.
	 */
	public <M extends Map<T, T>> M queryByIds(M results, boolean useTemp, SqliteColumn whereColumn, Collection<Long> ids) {
		// A null collection means no filter: query(results, useTemp, null, null) reads the whole
		// table into the map.
		if (ids != null) {
			// Over the limit the ids are queried in windows of at most 999 that all feed the same
			// map; e.g. 2500 ids become the slices [0,999), [999,1998) and [1998,2500), the last
			// holding 502 ids.
			if (ids.size() > SQLITE_PARAMETER_LIMIT) {
				LogUtils.i("Exceeded SQLite Parameter limit, splitting query map: " + ids.size());
				List<Long> idsList = new ArrayList<>(ids);
				for (int i = 0; i < idsList.size(); i += SQLITE_PARAMETER_LIMIT) {
					int toIndex = i + SQLITE_PARAMETER_LIMIT;
					// Clamp the final window so subList never runs past the end.
					if (toIndex > idsList.size()) {
						toIndex = idsList.size();
					}
					String where = whereColumn.toString() + " IN (" +
							DbUtils.getWhereTokens(toIndex - i) + ")";
					String[] selectionArgs = DbUtils.getSelectionArgs(idsList.subList(i, toIndex));
					query(results, useTemp, where, selectionArgs);
				}
			}
			else {
				String where = whereColumn + " IN (" + DbUtils.getWhereTokens(ids.size()) + ")";
				String[] selectionArgs = DbUtils.getSelectionArgs(ids);
				query(results, useTemp, where, selectionArgs);
			}
		}
		else {
			query(results, useTemp, null, null);
		}

		int resultsSize = results.size();
		// resultsSize counts the whole map, so entries already in results before the call count as
		// well.
		if (ids != null && ids.size() != resultsSize) {
			LogUtils.e("Unexpected " + resultsSize + " results from " + tableName + " for " + ids.size() + " id(s).");
		}
		return results;
	}

	public List<T> query(boolean useTemp, SqliteColumn where, Collection<Long> ids) {
		return query(useTemp, where, ids, null, null);
	}

	public List<T> query(boolean useTemp, SqliteColumn where, Collection<Long> ids, String appendString, Collection extraParameters) {
		String whereClause;
		// Each chunk binds the extra parameters along with its ids, so the room for ids shrinks by
		// extraParameters.size(); e.g. two extras leave 997 slots, and 2000 ids run as chunks of
		// 997, 997 and 6.
		int sizeForWhereParameters = extraParameters == null ? SQLITE_PARAMETER_LIMIT : SQLITE_PARAMETER_LIMIT - extraParameters.size();
		List<T> results;
		String[] selectionArgs;
		if (ids.size() > sizeForWhereParameters) {
			LogUtils.i("Exceeded SQLite Parameter limit, splitting query list: " + ids.size());
			// The copy gives indexed subList access for any Collection. Chunk results are appended
			// in chunk order, so the list is sorted within each chunk, not across the whole
			// result.
			List<Long> idsList = new ArrayList<>(ids);

			results = new ArrayList<>();
			for (int i = 0; i < ids.size(); i += sizeForWhereParameters) {
				int endIndex = i + sizeForWhereParameters;
				if (endIndex > ids.size()) {
					endIndex = ids.size();
				}
				//Check for appendString if present then create the where clause and the selection arguments,
				// else regular where clause and selection arguments
				if(appendString != null){
					// appendString follows the closing parenthesis verbatim and must be SQL that
					// can continue the WHERE clause.
					whereClause = where.toString() + " IN (" + DbUtils.getWhereTokens(endIndex - i) + ") " + appendString;
				}
				else{
					whereClause = where.toString() + " IN (" + DbUtils.getWhereTokens(endIndex - i) + ") ";
				}
				if(extraParameters != null){
					selectionArgs = DbUtils.getSelectionArgs(idsList.subList(i, endIndex), extraParameters);
				}
				else{
					selectionArgs = DbUtils.getSelectionArgs(idsList.subList(i, endIndex));
				}
				results.addAll(query(useTemp, whereClause, selectionArgs));
			}
		}
		else {
			//Check for appendString if present then create the where clause and the selection arguments,
			// else regular where clause and selection arguments
			if(appendString != null){
				whereClause = where.toString() + " IN (" + DbUtils.getWhereTokens(ids.size()) + ") " + appendString;
			}
			else{
				whereClause = where.toString() + " IN (" + DbUtils.getWhereTokens(ids.size()) + ")";
			}
			if(extraParameters != null) {
				selectionArgs = DbUtils.getSelectionArgs(ids, extraParameters);
			}else {
				selectionArgs = DbUtils.getSelectionArgs(ids);
			}
			results = query(useTemp, whereClause, selectionArgs);
		}

		return results;
	}

	public List<T> query(boolean useTemp, String where, String[] selectArgs) {
		// A fresh ArrayList keeps the cursor order given by getDefaultSortOrder().
		return query(new ArrayList<T>(), useTemp, where, selectArgs);
	}

	public <C extends Collection<T>> C query(C results, boolean useTemp, String where, String[] selectArgs) {
		return query(results, useTemp, where, selectArgs, getDefaultSortOrder());
	}

	public <C extends Collection<T>> C query(C results, boolean useTemp, String where, String[] selectArgs, String orderBy) {
		// Projects getDefaultProjection() so getItem sees the columns the subclass declares. The
		// cursor is closed in finally even when getItem throws.
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] projection = getDefaultProjection();
		try {
			Cursor cursor = db.query(getTableName(), projection, where, selectArgs, null, null, orderBy);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						T item = getItem(cursor);
						results.add(item);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			// With useTemp false the failure is only logged and the items added so far are
			// returned.
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			if (useTemp) {
				throw e;
			}
		}

		return results;
	}

	public <C extends Collection<T>> C rawQuery(C results, boolean useTemp, String query, String[] selectArgs) {
		// The default CollectionAppender is handed the results, this table and the cursor for
		// every row.
		return rawQuery(results, useTemp, query, selectArgs, new CollectionAppender<T, C>());
	}

	public <C extends Collection<T>> C rawQuery(C results, boolean useTemp, String query, String[] selectArgs, CollectionAppender<T, C> appender) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		return rawQuery(results, db, this, query, selectArgs, appender);
	}

	public static <ST, SC extends Collection<ST>> SC rawQuery(SC results, SQLiteDatabase db, CommonConfigTable<ST> table, String query, String[] selectArgs, CollectionAppender<ST, SC> appender) {
		// Static, so it runs on whatever database the caller passes. Unlike query, every
		// SQLException here is rethrown after logging, whatever the useTemp setting.
		try {
			Cursor cursor = db.rawQuery(query, selectArgs);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						// How a row becomes an entry is left to the appender, which gets the
						// cursor positioned at that row.
						appender.add(results, table, cursor);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			throw e;
		}

		return results;
	}

	// Marker that rawQueryWithLimit and the template form of queryIds replace, via String.replace,
	// with the tokens for each chunk; every occurrence in the text is replaced.
	public static String WHERE_TOKENS_PLACEHOLDER = "{WHERE_TOKENS_PLACEHOLDER}";

	public <K, M extends Map<K, T>> M rawQueryWithLimit(M results, boolean useTemp, String query, String[] selectArgs, KeyGen<K, T> mapper) {
		// Every element of selectArgs goes into the placeholder list, chunk by chunk; e.g. 1500
		// args run the query twice, with 999 and then 501 tokens and matching slices. An empty
		// array runs no query and returns results unchanged.
		int subListStart = 0;
		while (subListStart < selectArgs.length) {
			int subListLength = CommonConfigTable.SQLITE_PARAMETER_LIMIT;
			if (subListStart + subListLength > selectArgs.length) {
				subListLength = selectArgs.length - subListStart;
			}

			String sql = query.replace(WHERE_TOKENS_PLACEHOLDER, DbUtils.getWhereTokens(subListLength));
			String[] args = new String[subListLength];
			System.arraycopy(selectArgs, subListStart, args, 0, subListLength);
			// The Map overload of rawQuery is chosen here, so all chunks feed the same map through
			// mapper.
			rawQuery(results, useTemp, sql, args, mapper);

			// Stepping by the full limit also ends the loop after a short last chunk, since
			// subListStart then reaches or passes the array length.
			subListStart += CommonConfigTable.SQLITE_PARAMETER_LIMIT;
		}

		return results;
	}

	public <K, M extends Multimap<K, T>> M rawQuery(M results, boolean useTemp, String query, String[] selectArgs, KeyGen<K, T> mapper) {
		// The two public overloads only fix the result type at compile time; both reach
		// rawQueryUnchecked.
		return rawQueryUnchecked(results, useTemp, query, selectArgs, mapper);
	}

	public <K, M extends Map<K, T>> M rawQuery(M results, boolean useTemp, String query, String[] selectArgs, KeyGen<K, T> mapper) {
		return rawQueryUnchecked(results, useTemp, query, selectArgs, mapper);
	}

	private <K, M> M rawQueryUnchecked(M results, boolean useTemp, String query, String[] selectArgs, KeyGen<K, T> mapper) {
		// The target kind is chosen per row at runtime: a Multimap goes to mapper's Multimap put
		// and anything else is cast to Map. mapper also receives the cursor, so it can read a key
		// column.
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(query, selectArgs);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						T item = getItem(cursor);
						if (results instanceof Multimap) {
							mapper.put(item, cursor, (Multimap<K, T>) results);
						}
						else {
							mapper.put(item, cursor, (Map<K, T>) results);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			if (useTemp) {
				throw e;
			}
		}

		return results;
	}

	public <K, M extends Multimap<K, T>> M query(M results, boolean useTemp, String where, String[] selectArgs, KeyGen<K, T> mapper) {
		// Same cursor walk as the collection query, but mapper keys each item into a Multimap,
		// where several items may share a key.
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] projection = getDefaultProjection();
		try {
			Cursor cursor = db.query(getTableName(), projection, where, selectArgs, null, null, getDefaultSortOrder());
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						T item = getItem(cursor);
						mapper.put(item, cursor, results);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			if (useTemp) {
				throw e;
			}
		}

		return results;
	}

	public int rawQueryForInt(boolean useTemp, String query, String[] selectArgs) {
		// Reads column 0 of the first row. A null cursor and an empty result both become
		// SQLException, which the catch logs and rethrows, so callers never get a default value.
		int result;
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, selectArgs);
			if (cursor == null) {
				throw new SQLException("No cursor returned for query: " + query);
			}

			try {
				if (cursor.moveToNext()) {
					result = cursor.getInt(0);
				}
				else {
					throw new SQLException("No records returned for query: " + query);
				}
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			throw e;
		}

		return result;
	}

	public Long rawQueryForLong(boolean useTemp, String query, String[] selectArgs) {
		// Unlike rawQueryForInt, an SQL NULL in column 0 gives null; e.g. "SELECT MAX(_id) FROM t"
		// on an empty table yields one row holding NULL and so returns null, whereas zero rows
		// throw.
		Long result;
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, selectArgs);
			if (cursor == null) {
				throw new SQLException("No cursor returned for query: " + query);
			}

			try {
				if (cursor.moveToNext()) {
					if (cursor.isNull(0)) {
						result = null;
					}
					else {
						result = cursor.getLong(0);
					}
				}
				else {
					throw new SQLException("No records returned for query: " + query);
				}
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			throw e;
		}

		return result;
	}

	public List<Long> rawQueryIds(boolean useTemp, String query, String[] selectArgs) {
		// Collects column 0 of every row, skipping NULLs, so the list can be shorter than the row
		// count; failures always propagate.
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Long> ids = new ArrayList<>();
		try {
			Cursor cursor = db.rawQuery(query, selectArgs);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						if (!cursor.isNull(0)) {
							long id = cursor.getLong(0);
							ids.add(id);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			throw e;
		}

		return ids;
	}

	public <M extends Map<T, T>> M query(M results, boolean useTemp, String where, String[] selectArgs) {
		// Each item is both key and value. Rows whose items are equal under equals share one
		// entry, whose value is the item from the later row.
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] projection = getDefaultProjection();
		try {
			Cursor cursor = db.query(getTableName(), projection, where, selectArgs, null, null, getDefaultSortOrder());
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						T item = getItem(cursor);
						results.put(item, item);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			if (useTemp) {
				throw e;
			}
		}

		return results;
	}

	public <K, M extends Map<K, T>> M queryByColumn(M results, boolean useTemp,
													String whereColumn, String[] ids, KeyGen<K, T> mapper,
													String collate) {
		// Splits the string ids into runs of at most 999 and merges each run's rows into results
		// through mapper; e.g. 1000 ids run as 999, then 1.
		int idx = 0;
		while (idx < ids.length) {
			int length = CommonConfigTable.SQLITE_PARAMETER_LIMIT;
			if (idx + length > ids.length) {
				length = ids.length - idx;
			}

			// collate is concatenated straight after the column name with no space added, so it
			// must bring its own leading space, or be empty for no collation.
			String where = whereColumn + collate + " IN (" + DbUtils.getWhereTokens(length) + ")";
			String[] idArray = new String[length];
			System.arraycopy(ids, idx, idArray, 0, length);
			query(results, useTemp, where, idArray, mapper);

			idx += CommonConfigTable.SQLITE_PARAMETER_LIMIT;
		}

		return results;
	}

	public <K, M extends Map<K, T>> M query(M results, boolean useTemp, String where, String[] selectArgs, KeyGen<K, T> mapper) {
		// What happens when two rows map to the same key is decided by mapper's Map put.
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] projection = getDefaultProjection();
		try {
			Cursor cursor = db.query(getTableName(), projection, where, selectArgs, null, null, getDefaultSortOrder());
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						T item = getItem(cursor);
						mapper.put(item, cursor, results);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			if (useTemp) {
				throw e;
			}
		}

		return results;
	}

	public List<Long> queryIds(boolean useTemp, SqliteColumn idColumn, SqliteColumn whereColumn, List<Long> ids) {
		// Wraps the column in a template holding the placeholder inside an IN list.
		String template = whereColumn.toString() + " IN (" +
				CommonConfigTable.WHERE_TOKENS_PLACEHOLDER + ")";

		return queryIds(useTemp, idColumn, template, ids);
	}

	public List<Long> queryIds(boolean useTemp, SqliteColumn idColumn, String whereTemplate, List<Long> ids) {
		List<Long> newIds;

		// Chunks of at most 999 ids each replace the placeholder with their own token count, so
		// the template must contain the placeholder.
		if (ids.size() > SQLITE_PARAMETER_LIMIT) {
			newIds = new ArrayList<>();
			for (int i = 0; i < ids.size(); i += SQLITE_PARAMETER_LIMIT) {
				int toIndex = i + SQLITE_PARAMETER_LIMIT;
				if (toIndex > ids.size()) {
					toIndex = ids.size();
				}
				String where = whereTemplate.replace(WHERE_TOKENS_PLACEHOLDER,
						DbUtils.getWhereTokens(toIndex - i));
				String[] selectionArgs = DbUtils.getSelectionArgs(ids.subList(i, toIndex));
				// Each chunk reads only idColumn, and the lists are concatenated in chunk order.
				newIds.addAll(queryIds(useTemp, where, selectionArgs, idColumn.toString()));
			}
		}
		else {
			String where = whereTemplate.replace(WHERE_TOKENS_PLACEHOLDER, DbUtils.getWhereTokens(ids.size()));
			String[] selectionArgs = DbUtils.getSelectionArgs(ids);
			newIds = queryIds(useTemp, where, selectionArgs, idColumn.toString());
		}
		return newIds;
	}

	public List<Long> queryIds(boolean useTemp, String where, String[] selectArgs) {
		return queryIds(useTemp, where, selectArgs, "_id");
	}

	public List<Long> queryIds(boolean useTemp, String where, String[] selectArgs, String idColumnName) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Projects only the id column, skips rows where it is NULL and keeps the default order;
		// failures rethrow only with useTemp true.
		String[] projection = {idColumnName};
		List<Long> results = new ArrayList<>();
		try {
			Cursor cursor = db.query(getTableName(), projection, where, selectArgs, null, null, getDefaultSortOrder());
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						if (!cursor.isNull(0)) {
							long id = cursor.getLong(0);
							results.add(id);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			if (useTemp) {
				throw e;
			}
		}

		return results;
	}

	public boolean exists(boolean useTemp, String where, String[] selectArgs) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			// A null projection selects all columns; the result is whether at least one row
			// matches, and the cursor is closed before returning.
			Cursor cursor = db.query(getTableName(), null, where, selectArgs, null, null, null);
			try {
				return cursor.moveToNext();
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			throw e;
		}
	}

	/**
	 * Insert data for one item row and returns row id. On error, no
	 * exception is thrown and -1 is returned.
	 */
	public long insert(boolean useTemp, T item) {
		long rowId;
		try {
			// Only SQLException becomes -1; other runtime exceptions still reach the caller.
			rowId = insertWithOnConflict(useTemp, item, SQLiteDatabase.CONFLICT_NONE);
		} catch (SQLException e) {
			LogUtils.e(e.getClass().getName() + " inserting " + (item == null ? "null" : item.getClass().getName()), e);
			rowId = -1;
		}

		return rowId;
	}

	/**
	 * Insert data for one item row and returns row id or throws exception
	 */
	public long insertOrThrow(boolean useTemp, T item) {
		return insertWithOnConflict(useTemp, item, SQLiteDatabase.CONFLICT_NONE);
	}

	public long insertWithOnConflict(boolean useTemp, T item, int conflictAlgorithm) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getWritableDatabase();
		// setItem supplies the column values; the insert itself and its return value come from
		// DbUtils with the given conflict algorithm.
		ContentValues values = setItem(item);

		return DbUtils.insertWithOnConflict(db, this, values, conflictAlgorithm);
	}

	public <R> R callInTransaction(boolean useTemp, Callable<R> callable) throws Exception {
		CommonDatabaseHelper helper = getHelper(useTemp);
		// The transaction is run by the helper that useTemp selects, and any exception from the
		// callable propagates.
		return helper.callInTransaction(callable);
	}

	/**
	 * Insert data for multiple item rows. All rows must be inserted successfully for this method to
	 * return true.
	 *
	 * @return Whether all rows were inserted successfully.
	 */
	public boolean bulkInsert(boolean useTemp, Collection<T> items) {
		int itemCount = items.size();
		// An empty collection returns true at once without opening the database.
		if (itemCount == 0) {
			if (Log.isTraceEnabled()) {
				LogUtils.v("No item(s) inserted into " + tableName + " table");
			}
			return true;
		}

		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getWritableDatabase();
		// This local shadows the cached field, so the messages below use a freshly obtained table
		// name.
		String tableName = getTableName();
		int insertedItemCount = 0;
		try {
			db.beginTransaction();
			for (T item : items) {
				ContentValues values = setItem(item);
				long rowId = DbUtils.insert(db, this, values);
				// A row counts as inserted unless DbUtils.insert returns Long.MIN_VALUE; such a
				// row neither stops the loop nor is counted.
				if (rowId != Long.MIN_VALUE) {
					insertedItemCount++;
				}
			}
			// Reached only when every insert returned without exception; endTransaction in finally
			// closes the transaction on every path, and without this call the inserts are rolled
			// back.
			db.setTransactionSuccessful();

		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			// With useTemp false the failure is swallowed, and insertedItemCount stays below
			// itemCount, so the method returns false.
			if (useTemp) {
				throw e;
			}
		} finally {
			db.endTransaction();
		}

		if (Log.isDebugEnabled()) {
			LogUtils.d("Inserted " + insertedItemCount + " item(s) into " + tableName + " table");
		}

		// e.g. 10 items of which one gets Long.MIN_VALUE give a count of 9, an error log and
		// false.
		boolean insertedAllItems = insertedItemCount == itemCount;
		if (!insertedAllItems) {
			LogUtils.e("Attempted to insert " + itemCount + " item(s) into " + tableName + " table but only " + insertedItemCount + " were successful");
		}
		return insertedAllItems;
	}

	/**
	 * Insert data for one item row using the given database and returns the row id.
	 */
	protected long insert(SQLiteDatabase db, CommonConfigTable configTable, T item) {
		// Takes the database and target table from the caller instead of getHelper, with values
		// built by this table's setItem.
		ContentValues values = setItem(item);
		return DbUtils.insert(db, configTable, values);
	}

	public boolean updateSingleItem(boolean useTemp, String where, String[] selectArgs, ContentValues values) {
		// More than one updated row is only warned about and still gives true; zero rows give
		// false.
		long count = update(useTemp, where, selectArgs, values);
		if (count > 1) {
			LogUtils.w("Unexpected " + count + " rows updating " + tableName + " table WHERE " + where + " selection args " + Arrays.toString(selectArgs));
		}

		return count > 0;
	}

	public int update(boolean useTemp, String where, String[] selectArgs, ContentValues values) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		try {
			count = db.update(getTableName(), values, where, selectArgs);
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			throw e;
		}

		// A count of zero is not an error and is only traced.
		if (count == 0) {
			if (Log.isTraceEnabled()) {
				LogUtils.v("No update in " + tableName + " table WHERE " + where);
			}
		}
		else {
			if (Log.isTraceEnabled()) {
				LogUtils.v("Updated " + values.size() + " field(s) for " + count + " item(s) in " + tableName + " table WHERE " + where);
			}
		}

		return count;
	}

	/**
	 * Delete matching rows and return the number of rows deleted.
	 */
	public int delete(boolean useTemp, String where, String[] selectArgs) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		SQLiteDatabase db = helper.getWritableDatabase();
		long count;

		try {
			// Failures always propagate; the long count is narrowed to int for the return.
			count = db.delete(getTableName(), where, selectArgs);
		} catch (SQLException e) {
			LogUtils.e("Unexpected " + e.getClass().getName(), e);
			throw e;
		}

		return (int) count;
	}

	public boolean deleteSingleItem(boolean useTemp, String where, String[] selectArgs) {
		// True when any row was deleted; extra matches are only warned about.
		long count = delete(useTemp, where, selectArgs);
		if (count > 1) {
			LogUtils.w("Unexpected " + count + " rows deleting from  " + tableName + " table WHERE " + where);
		}

		return count > 0;
	}

	public int delete(boolean useTemp, SqliteColumn where, Collection ids) {
		// Uses the column's toString as the column text, with no extra clause or parameters.
		return delete(useTemp, where.toString(), ids, null, null);
	}

	public int delete(boolean useTemp, String where, Collection ids, String appendString, Collection extraParameters) {
		String whereClause;
		// Chunking matches the list query: the extra parameters take slots from each chunk's 999;
		// e.g. one extra leaves 998, so 2000 ids run as 998, 998 and 4, and the chunk counts are
		// summed.
		int sizeForWhereParameters = extraParameters == null ? SQLITE_PARAMETER_LIMIT : SQLITE_PARAMETER_LIMIT - extraParameters.size();
		int itemsDeleted = 0;
		String[] selectionArgs;
		if (ids.size() > sizeForWhereParameters) {
			LogUtils.w("Exceeded SQLite Parameter limit, splitting delete: " + ids.size());
			List idsList = new ArrayList<>(ids);

			for (int i = 0; i < ids.size(); i += sizeForWhereParameters) {
				int endIndex = i + sizeForWhereParameters;
				if (endIndex > ids.size()) {
					endIndex = ids.size();
				}
				//Check for appendString if present then create the where clause and the selection arguments,
				// else regular where clause and selection arguments
				if(appendString != null){
					whereClause = where + " IN (" + DbUtils.getWhereTokens(endIndex - i) + ") " + appendString;

				}
				else{
					whereClause = where + " IN (" + DbUtils.getWhereTokens(endIndex - i) + ")";

				}
				if(extraParameters != null){
					selectionArgs = DbUtils.getSelectionArgs(idsList.subList(i, endIndex), extraParameters);
				}
				else{
					selectionArgs = DbUtils.getSelectionArgs(idsList.subList(i, endIndex));
				}
				// Resolves to the String[] overload, which performs the delete for this chunk.
				itemsDeleted += delete(useTemp, whereClause, selectionArgs);
			}
		}
		else {
			//Check for appendString if present then create the where clause and the selection arguments,
			// else regular where clause and selection arguments
			if(appendString != null){
				whereClause = where.toString() + " IN (" + DbUtils.getWhereTokens(ids.size()) + ") " + appendString;
			}
			else{
				whereClause = where.toString() + " IN (" + DbUtils.getWhereTokens(ids.size()) + ")";
			}
			if(extraParameters != null){
				selectionArgs = DbUtils.getSelectionArgs(ids, extraParameters);
			}
			else{
				selectionArgs = DbUtils.getSelectionArgs(ids);
			}
			itemsDeleted = delete(useTemp, whereClause, selectionArgs);
		}

		return itemsDeleted;
	}

	protected abstract CommonDatabaseHelper getHelper(boolean useTemp);

	public SQLiteDatabase getReadableDatabase(boolean useTemp) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		return helper.getReadableDatabase();
	}

	public SQLiteDatabase getWriteableDatabase(boolean useTemp) {
		CommonDatabaseHelper helper = getHelper(useTemp);
		return helper.getWritableDatabase();
	}

	@Override
	public String getDefaultSortOrder() {
		// Used by every table query here except queryById and exists, which pass no order, the
		// overload with an explicit orderBy, and raw queries, which carry their own.
		return "_id ASC";
	}

	public static long getMinId(SQLiteDatabase db, String tableName, String colName) {
		Cursor cursor = null;
		try {
			// MIN is taken only over negative values, so a table without negative ids yields NULL
			// and the method returns 0; e.g. ids -5, -2 and 3 give -5.
			cursor = db.query(tableName, new String[]{"MIN(" + colName + ") as minId"}, colName + " < 0", null, null, null, null);
			cursor.moveToNext();
			return cursor.isNull(0) ? 0 : cursor.getLong(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected String[] getDefaultProjection() {
		// Every getItem call sees this projection, in getSqliteColumns order.
		return toColumnNames(getSqliteColumns());
	}

	private String[] toColumnNames(SqliteColumn... columns) {
		String[] names = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			names[i] = columns[i].toString();
		}

		return names;
	}

	public void execSQL(boolean useTemp, String sql){
		// Runs the given SQL on the writable database with no logging or catch, so errors go
		// straight to the caller.
		SQLiteDatabase db = getWriteableDatabase(useTemp);
		db.execSQL(sql);
	}
}
