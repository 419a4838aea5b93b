/*
 * Converts between typed Java values and SQLite rows read or written through Android's Cursor and
 * ContentValues. The column's declared SqliteType and SqliteDefault drive every conversion. Reads
 * go from getX(cursor, column) through getColumnIndexOrThrow to the index-based getX(cursor,
 * index, column). There a SQL NULL cell is replaced by the column's default, and a type that
 * cannot convert is logged and thrown. Writes use typed put overloads that log and skip values
 * whose type does not match the column, and insertWithOnConflict fills defaults for columns the
 * caller left out. The class keeps no state.
 */
package com.welvavex.common.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StreamUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class DbUtils {

    // Insert method to make it easier to log exceptions
    public static long insert(SQLiteDatabase db, SqliteTable sqliteTable, ContentValues initialValues) {
        try {
            // No conflict algorithm is requested, so the database's own handling of a constraint
            // clash applies.
            return insertWithOnConflict(db, sqliteTable, initialValues, SQLiteDatabase.CONFLICT_NONE);
        }
        catch (SQLException e) {
            LogUtils.e(e.getClass().getName() + " inserting into " + sqliteTable.getTableName(), e);
            // Long.MIN_VALUE, which is never a row ID, tells the caller the insert threw; the
            // exception is logged with the table name and not rethrown.
            return Long.MIN_VALUE;
        }
    }

    /**
     * Builds the final values map from the caller's values and the table's column defaults, then
     * inserts. For example, an INTEGER column with default EMPTY and no value is inserted as 0,
     * while one with default NULL stays absent from the map.
     */
    public static long insertWithOnConflict(SQLiteDatabase db, SqliteTable sqliteTable, ContentValues initialValues, int conflictAlgorithm) {
        // A copy is made so that adding defaults never changes the map the caller passed; a null
        // map becomes an empty one, giving a row of defaults only.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        }
        else {
            values = new ContentValues();
        }
        for (SqliteColumn col : sqliteTable.getSqliteColumns()) {
            // The key is the column's toString(), the same key every put overload uses, so a
            // caller's value and a default for one column can never both be present.
            String key = col.toString();
            // When inserting a new record {@code _id} should always be null, and it doesn't need
            // a default unless set in the initial values. Note if a column default is set for the
            // {@code _id} column and any other value is inserted the insert will fail if an record
            // with that {@code _id} was already present.
            if (!"_id".equals(key) && !values.containsKey(key)) {
                putDefault(values, col);
            }
        }
        String tableName = sqliteTable.getTableName();
        // Returns whatever row ID or result the database's insert gives; exceptions propagate to
        // the caller, or are caught by insert.
        return db.insertWithOnConflict(tableName, null, values, conflictAlgorithm);
    }

    /**
     * Looks up the index by name on every call, a case-insensitive scan of the cursor's columns,
     * then delegates to the index-based overload; the other name-based getters work the same way.
     */
    public static String getString(Cursor cursor, GenericColumn column) {
        return getString(cursor, getColumnIndexOrThrow(cursor, column.getName()), column);
    }

    public static String getString(Cursor cursor, int columnIndex, SqliteColumn column) {
        // A NULL cell reads as the column default's string value: NULL gives null, EMPTY and
        // POSITIVE give "", and CURRENT gives the current time in milliseconds as text, so the
        // result depends on when it is read.
        if (cursor.isNull(columnIndex)) {
            // Special value must be defined without parameters to use this
            return column.getSqliteDefault().stringValue();
        }

        // The declared type, not the stored value, chooses the conversion: an INTEGER column
        // holding 42 returns "42", a FLOAT holding 2.5 returns "2.5", and a BLOB column throws
        // after logging.
        SqliteType colType = column.getSqliteType();
        switch (colType) {
            case NULL:
                // A column declared NULL reads as null even when the row holds a value.
                return null;
            case INTEGER:
                return String.valueOf(cursor.getLong(columnIndex));
            case FLOAT:
                return String.valueOf(cursor.getDouble(columnIndex));
            case TEXT:
                return cursor.getString(columnIndex);
            default:
                String msg = "Cannot convert " + colType + " to String";
                LogUtils.e(msg);
                throw new IllegalArgumentException(msg);
        }
    }

    public static Long getLong(Cursor cursor, GenericColumn column) {
        return getLong(cursor, getColumnIndexOrThrow(cursor, column.getName()), column);
    }

    /**
     * A NULL cell reads as the default's long value: EMPTY 0, SPECIAL -1, POSITIVE 1, CURRENT the
     * current time. Only INTEGER columns convert; FLOAT and TEXT columns throw rather than parse.
     */
    public static Long getLong(Cursor cursor, int columnIndex, SqliteColumn column) {
        if (cursor.isNull(columnIndex)) {
            // Special value must be defined without parameters to use this
            return column.getSqliteDefault().longValue();
        }

        SqliteType colType = column.getSqliteType();
        switch (colType) {
            case NULL:
                return null;
            case INTEGER:
                return cursor.getLong(columnIndex);
            default:
                String msg = "Cannot convert " + colType + " to Long";
                LogUtils.e(msg);
                throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Reads through getDouble, so only FLOAT columns are accepted. Values beyond float range are
     * clamped to plus or minus Float.MAX_VALUE instead of becoming infinity; for example, 1e40
     * returns Float.MAX_VALUE.
     */
    public static Float getFloat(Cursor cursor, int columnIndex, SqliteColumn column) {
        Double value = getDouble(cursor, columnIndex, column);
        if (value == null) {
            return null;
        }
        else if (value < -Float.MAX_VALUE) {
            return -Float.MAX_VALUE;
        }
        else if (value > Float.MAX_VALUE) {
            return Float.MAX_VALUE;
        }
        else {
            return value.floatValue();
        }
    }

    public static Double getDouble(Cursor cursor, GenericColumn column) {
        return getDouble(cursor, getColumnIndexOrThrow(cursor, column.getName()), column);
    }

    /**
     * Only FLOAT columns convert; an INTEGER column throws here even though its value is numeric.
     */
    public static Double getDouble(Cursor cursor, int columnIndex, SqliteColumn column) {
        if (cursor.isNull(columnIndex)) {
            // Special value must be defined without parameters to use this
            return column.getSqliteDefault().doubleValue();
        }

        SqliteType colType = column.getSqliteType();
        switch (colType) {
            case NULL:
                return null;
            case FLOAT:
                return cursor.getDouble(columnIndex);
            default:
                String msg = "Cannot convert " + colType + " to Double";
                LogUtils.e(msg);
                throw new IllegalArgumentException(msg);
        }
    }

    public static Integer getInt(Cursor cursor, GenericColumn column) {
        return getInt(cursor, getColumnIndexOrThrow(cursor, column.getName()), column);
    }

    /**
     * Reads through getLong and clamps to the int range instead of wrapping: 3000000000 returns
     * Integer.MAX_VALUE, where a plain cast would give a negative number.
     */
    public static Integer getInt(Cursor cursor, int columnIndex, SqliteColumn column) {
        Long value = getLong(cursor, columnIndex, column);
        if (value == null) {
            return null;
        }
        else if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        else if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        else {
            return value.intValue();
        }
    }

    /**
     * Only a stored 1 is true; 0, 2 and -1 are all false, and null stays null. A NULL cell reads
     * as true with a POSITIVE default and false with EMPTY.
     */
    public static Boolean getBoolean(Cursor cursor, GenericColumn column) {
        Long value = getLong(cursor, getColumnIndexOrThrow(cursor, column.getName()), column);
        return (value == null) ? null : value == 1;
    }

    public static Boolean getBoolean(Cursor cursor, int columnIndex, SqliteColumn column) {
        Long value = getLong(cursor, columnIndex, column);
        return (value == null) ? null : value == 1;
    }

    public static boolean getBooleanPrimitive(Cursor cursor, GenericColumn column) {
        return getBooleanPrimitive(cursor, getColumnIndexOrThrow(cursor, column.getName()), column);
    }

    /**
     * Same test as getBoolean, but a null result, from a NULL default or a column declared NULL,
     * becomes false.
     */
    public static boolean getBooleanPrimitive(Cursor cursor, int columnIndex, SqliteColumn column) {
        Long value = getLong(cursor, columnIndex, column);
        return (value == null) ? false : value == 1;
    }

    /**
     * A NULL cell becomes null for a NULL default and an empty array for every other default; only
     * BLOB columns convert.
     */
    public static byte[] getBlob(Cursor cursor, int columnIndex, SqliteColumn column) {
        if (cursor.isNull(columnIndex)) {
            // Special value must be defined without parameters to use this
            return column.getSqliteDefault().byteArrayValue();
        }

        SqliteType colType = column.getSqliteType();
        switch (colType) {
            case NULL:
                return null;
            case BLOB:
                return cursor.getBlob(columnIndex);
            default:
                String msg = "Cannot convert " + colType + " to byte array";
                LogUtils.e(msg);
                throw new IllegalArgumentException(msg);
        }
    }

    public static Date getDate(Cursor cursor, GenericColumn column) {
        return getDate(cursor, getColumnIndexOrThrow(cursor, column.getName()), column);
    }

    public static Date getDate(Cursor cursor, int columnIndex, SqliteColumn column) {
        Long value = getLong(cursor, columnIndex, column);
        // The stored value is taken as milliseconds since the epoch, matching put with a Date; a
        // NULL cell with a CURRENT default yields the moment of reading.
        return (value == null) ? null : new Date(value);
    }

    public static Serializable getSerializable(Cursor cursor, int columnIndex, SqliteColumn column) {
        byte[] bytes = getBlob(cursor, columnIndex, column);
        // Reverses put with a Serializable: the blob from getBlob goes to StreamUtils.deserialise
        // when it is not null.
        return (bytes == null) ? null : StreamUtils.deserialise(bytes);
    }

    /**
     * Adds the column's default to values for insertWithOnConflict; a missing or NULL default
     * leaves the key absent, so the database decides the stored value.
     */
    public static void putDefault(ContentValues values, SqliteColumn column) {
        SqliteDefault dft = column.getSqliteDefault();
        if (dft == null ||
            dft == SqliteDefault.NULL) {
            // No database default define - rely on nulls
            return;
        }

        SqliteType colType = column.getSqliteType();
        switch (colType) {
            case INTEGER:
                // For a CURRENT default this is the time of this call, in milliseconds, so the
                // insert is stamped when defaults are filled.
                Long l = dft.longValue();
                if (l != null) {
                    put(values, column, l);
                }
                break;
            case FLOAT:
                Double d = dft.doubleValue();
                if (d != null) {
                    put(values, column, d);
                }
                break;
            case TEXT:
                String s = dft.stringValue();
                if (s != null) {
                    put(values, column, s);
                }
                break;
            case BLOB:
                // BLOB defaults are logged and skipped, so the column stays absent from the
                // insert.
                LogUtils.e(colType + " types not implemented yet!");
                break;
            case NULL:
                break;
            default:
                throw new IllegalArgumentException("Unexpected type " + colType);
        }
    }

    /**
     * Each typed put writes only when the column type matches. A mismatch logs and returns without
     * writing or throwing, so the key stays absent or keeps its earlier value.
     */
    public static void put(ContentValues values, SqliteColumn column, String value) {
        SqliteType colType = column.getSqliteType();
        if (colType != SqliteType.TEXT) {
            LogUtils.e("Illegal attempt to set String '" + value + "' for " + colType + " type");
            return;
        }
        values.put(column.toString(), value);
    }

    public static void put(ContentValues values, SqliteColumn column, Long value) {
        SqliteType colType = column.getSqliteType();
        // A Long is also accepted for TEXT columns.
        if ((colType != SqliteType.INTEGER) && (colType != SqliteType.TEXT)) {
            LogUtils.e("Illegal attempt to set Long '" + value + "' for " + colType + " type");
            return;
        }
        values.put(column.toString(), value);
    }

    public static void put(ContentValues values, SqliteColumn column, Double value) {
        SqliteType colType = column.getSqliteType();
        if (colType != SqliteType.FLOAT) {
            LogUtils.e("Illegal attempt to set Double '" + value + "' for " + colType + " type");
            return;
        }
        values.put(column.toString(), value);
    }

    /**
     * A Float goes only to FLOAT columns, the same as a Double.
     */
    public static void put(ContentValues values, SqliteColumn column, Float value) {
        SqliteType colType = column.getSqliteType();
        if (colType != SqliteType.FLOAT) {
            LogUtils.e("Illegal attempt to set Float '" + value + "' for " + colType + " type");
            return;
        }
        values.put(column.toString(), value);
    }

    public static void put(ContentValues values, SqliteColumn column, byte value[]) {
        SqliteType colType = column.getSqliteType();
        if (colType != SqliteType.BLOB) {
            LogUtils.e("Illegal attempt to set byte array for " + colType + " type");
            return;
        }
        values.put(column.toString(), value);
    }

    public static void put(ContentValues values, SqliteColumn column, Integer value) {
        // Integer, Boolean and Date all pass through the Long overload, so each needs an INTEGER
        // or TEXT column; null is passed on as a null Long.
        put(values, column, (value == null) ? null : Long.valueOf(value));
    }

    public static void put(ContentValues values, SqliteColumn column, Boolean value) {
        // true is stored as 1 and false as 0, which getBoolean's test against 1 reads back
        // unchanged.
        put(values, column, (value == null) ? null : Long.valueOf(value ? 1 : 0));
    }

    public static void put(ContentValues values, SqliteColumn column, Date date) {
        // Stored as getTime() milliseconds, the form getDate expects.
        put(values, column, (date == null) ? null : date.getTime());
    }

    /**
     * Unlike the other puts this checks no column type. A null value stores SQL NULL, but a
     * non-null value that fails to serialise throws SQLException.
     */
    public static void put(ContentValues values, SqliteColumn column, Serializable value) {
        byte[] bytes = null;
        if (value != null) {
            bytes = StreamUtils.serialize(value);
            if (bytes == null) {
                throw new SQLException("Serialisation error for database put operation");
            }
        }
        values.put(column.toString(), bytes);
    }

    /**
     * Builds a comma-separated list of bind placeholders; count 3 gives "?,?,?". A count of zero
     * or less is logged and gives an empty string.
     */
    public static String getWhereTokens(int count) {
        if (count > 0) {
            StringBuilder where = new StringBuilder();
            for (int i = 0; i < count; ++i) {
                where.append("?,");
            }
            where.deleteCharAt(where.length() - 1); // Remove trailing comma
            return where.toString();
        }

        LogUtils.d("Can't generate where tokens for zero count");
        return "";
    }

    public static String[] getSelectionArgs(Collection args) {
        return getSelectionArgs(args, null);
    }

    /**
     * Converts each element with String.valueOf, args first and then others, in iteration order,
     * so a null element becomes the text "null". For example, args {5, 7} and others {"x"} give
     * ["5", "7", "x"], enough for getWhereTokens(3).
     */
    public static String[] getSelectionArgs(Collection args, Collection others) {
        String[] selectionArgList = new String[args.size() + ((others == null) ? 0 : others.size())];
        int index = 0;
        for (Object arg : args) {
            selectionArgList[index++] = String.valueOf(arg);
        }
        if (others != null) {
            for (Object arg : others) {
                selectionArgList[index++] = String.valueOf(arg);
            }
        }
        return selectionArgList;
    }

    /**
     * Returns the index of the first cursor column whose name equals columnName, ignoring case,
     * and throws IllegalArgumentException when none matches.
     */
    private static int getColumnIndexOrThrow(Cursor cursor, String columnName) {
        int lastPeriod = columnName.lastIndexOf('.');
        if (lastPeriod != -1) { // We shouldn't need a table name with the column index
            // The exception is never thrown; it only supplies a stack trace to the log so the
            // caller can be found.
            Exception e = new Exception();
            LogUtils.e("requesting column name with table name -- " + columnName, e);
            // Only the text after the last period is kept, so "device.name" is looked up as
            // "name".
            columnName = columnName.substring(lastPeriod + 1);
        }
        String columns[] = cursor.getColumnNames();
        int length = columns.length;
        for (int i = 0; i < length; i++) {
            if (columns[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unable to find column with name: " + columnName);
    }
}
