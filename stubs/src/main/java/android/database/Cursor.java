package android.database;

import java.io.Closeable;

/**
 * Stand-in for Android's android.database.Cursor: read access to the rows of a query result.
 * The position starts before the first row. Column indexes start at 0.
 */
public interface Cursor extends Closeable {

    boolean moveToFirst();

    boolean moveToNext();

    int getColumnCount();

    String[] getColumnNames();

    String getColumnName(int columnIndex);

    /**
     * @return the index of the column with that name (case ignored), or -1 if there is none
     */
    int getColumnIndex(String columnName);

    boolean isNull(int columnIndex);

    int getInt(int columnIndex);

    long getLong(int columnIndex);

    float getFloat(int columnIndex);

    double getDouble(int columnIndex);

    String getString(int columnIndex);

    byte[] getBlob(int columnIndex);

    @Override
    void close();
}
