package org.sqlite.database.sqlite;

import android.database.Cursor;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.database.SQLException;

/**
 * Stand-in for the cursor of the sqlite.org Android bindings: all rows of a query are read from
 * the sqlite-jdbc ResultSet when the query runs, so the cursor holds no statement open. Each cell
 * keeps its SQLite storage class (null, Long, Double, String or byte[]) and the getters convert
 * between them as SQLite does; a BLOB can only be read with getBlob.
 */
final class SQLiteCursor implements Cursor {
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private final String[] columnNames;
    private final List<Object[]> rows;
    private int position = -1;

    /**
     * An empty result with no columns, for statements that return no rows.
     */
    SQLiteCursor() {
        columnNames = new String[0];
        rows = new ArrayList<>();
    }

    SQLiteCursor(ResultSet resultSet) throws java.sql.SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        columnNames = new String[metaData.getColumnCount()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = metaData.getColumnLabel(i + 1);
        }
        rows = new ArrayList<>();
        while (resultSet.next()) {
            Object[] row = new Object[columnNames.length];
            for (int i = 0; i < row.length; i++) {
                Object value = resultSet.getObject(i + 1);
                row[i] = value instanceof Integer ? Long.valueOf((Integer) value) : value;
            }
            rows.add(row);
        }
    }

    @Override
    public boolean moveToFirst() {
        position = 0;
        return !rows.isEmpty();
    }

    @Override
    public boolean moveToNext() {
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return get(columnIndex) == null;
    }

    @Override
    public int getInt(int columnIndex) {
        return (int) getLong(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        Object value = get(columnIndex);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Double) {
            return ((Double) value).longValue();
        }
        return leadingNumber(columnIndex, value).longValue();
    }

    @Override
    public float getFloat(int columnIndex) {
        return (float) getDouble(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        Object value = get(columnIndex);
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return leadingNumber(columnIndex, value).doubleValue();
    }

    @Override
    public String getString(int columnIndex) {
        Object value = get(columnIndex);
        if (value instanceof byte[]) {
            throw new SQLException("Unable to convert BLOB to string in column " + columnNames[columnIndex]);
        }
        return value == null ? null : value.toString();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        Object value = get(columnIndex);
        if (value instanceof Number) {
            throw new SQLException("Unable to convert number to BLOB in column " + columnNames[columnIndex]);
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        return (byte[]) value;
    }

    @Override
    public void close() {
        rows.clear();
        position = -1;
    }

    private Object get(int columnIndex) {
        if (position < 0 || position >= rows.size()) {
            throw new IndexOutOfBoundsException("Index " + position + " requested, with a size of " + rows.size());
        }
        return rows.get(position)[columnIndex];
    }

    /**
     * Text read as a number: like SQLite, the number at the start of the text counts, and text
     * that does not start with one reads as 0.
     */
    private BigDecimal leadingNumber(int columnIndex, Object value) {
        if (value instanceof byte[]) {
            throw new SQLException("Unable to convert BLOB to number in column " + columnNames[columnIndex]);
        }
        Matcher matcher = LEADING_NUMBER.matcher((String) value);
        return matcher.find() ? new BigDecimal(matcher.group().trim()) : BigDecimal.ZERO;
    }
}
