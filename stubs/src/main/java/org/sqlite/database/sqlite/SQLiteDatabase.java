package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Map;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;
import org.sqlite.database.SQLException;

/**
 * Stand-in for SQLiteDatabase of the sqlite.org Android bindings (native, Android-only): one open
 * database file, run by sqlite-jdbc over one JDBC connection. Statements of all threads are run
 * one at a time on it. Query results come back as cursors holding all their rows.
 * <p>
 * Transactions nest as on Android: each beginTransaction is closed by an endTransaction, and the
 * outermost endTransaction commits only if every level was marked with setTransactionSuccessful;
 * otherwise everything is rolled back. Each thread keeps its own levels, while the SQL
 * transaction belongs to the database: it begins with the first level of any thread and ends with
 * the last, so statements run from other threads meanwhile (as the sync does for work.db) are part
 * of it.
 */
public class SQLiteDatabase {
    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_IGNORE = 4;

    public static final int OPEN_READONLY = 1;

    /** INSERT clause for each CONFLICT_ value, by value (0 none, 1 rollback, ... 5 replace). */
    private static final String[] CONFLICT_CLAUSES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private static final ArrayList<SQLiteDatabase> ACTIVE_DATABASES = new ArrayList<>();

    /**
     * One entry per open transaction level, innermost first.
     */
    private static final class Transaction {
        boolean markedSuccessful;
        boolean childFailed;
    }

    private final String path;
    private final Connection connection;
    private final Map<Thread, Deque<Transaction>> threadTransactions = new java.util.HashMap<>();
    private int openLevels;
    private boolean levelFailed;

    private Deque<Transaction> transactions() {
        return threadTransactions.computeIfAbsent(Thread.currentThread(), t -> new ArrayDeque<>());
    }

    private SQLiteDatabase(String path, Connection connection) {
        this.path = path;
        this.connection = connection;
    }

    /**
     * Opens the database file at path. Without OPEN_READONLY it is opened for writing. The file
     * must exist.
     */
    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
        return open(path, (flags & OPEN_READONLY) != 0, false);
    }

    static SQLiteDatabase open(String path, boolean readOnly, boolean create) {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(readOnly);
        if (!create) {
            config.resetOpenMode(SQLiteOpenMode.CREATE);
        }
        try {
            SQLiteDatabase database = new SQLiteDatabase(path, config.createConnection("jdbc:sqlite:" + path));
            synchronized (ACTIVE_DATABASES) {
                ACTIVE_DATABASES.add(database);
            }
            return database;
        } catch (java.sql.SQLException e) {
            throw new SQLException("Unable to open database " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the databases opened and not yet closed, in the order they were opened
     */
    public static ArrayList<SQLiteDatabase> getActiveDatabases() {
        synchronized (ACTIVE_DATABASES) {
            return new ArrayList<>(ACTIVE_DATABASES);
        }
    }

    public String getPath() {
        return path;
    }

    public synchronized void close() {
        try {
            connection.close();
        } catch (java.sql.SQLException e) {
            throw new SQLException("Unable to close database " + path + ": " + e.getMessage(), e);
        } finally {
            threadTransactions.clear();
            openLevels = 0;
            synchronized (ACTIVE_DATABASES) {
                ACTIVE_DATABASES.remove(this);
            }
        }
    }

    synchronized boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (java.sql.SQLException e) {
            return false;
        }
    }

    int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    /**
     * Begins a transaction that takes the database's write lock at once (BEGIN EXCLUSIVE), or
     * joins the open one as a nested level.
     */
    public void beginTransaction() {
        begin("BEGIN EXCLUSIVE");
    }

    /**
     * Like beginTransaction, but other connections can go on reading the file meanwhile
     * (BEGIN IMMEDIATE).
     */
    public void beginTransactionNonExclusive() {
        begin("BEGIN IMMEDIATE");
    }

    private synchronized void begin(String sql) {
        if (openLevels == 0) {
            execSQL(sql);
            levelFailed = false;
        }
        transactions().push(new Transaction());
        openLevels++;
    }

    /**
     * Whether the calling thread has a transaction level open.
     */
    public synchronized boolean inTransaction() {
        return !transactions().isEmpty();
    }

    /**
     * Marks the innermost open transaction level as successful.
     */
    public synchronized void setTransactionSuccessful() {
        Deque<Transaction> transactions = transactions();
        if (transactions.isEmpty()) {
            throw new IllegalStateException("No transaction is open on " + path);
        }
        if (transactions.peek().markedSuccessful) {
            throw new IllegalStateException("setTransactionSuccessful may only be called once per call to beginTransaction");
        }
        transactions.peek().markedSuccessful = true;
    }

    /**
     * Ends the innermost open transaction level. The outermost one commits if it and all levels
     * inside it were marked successful, and rolls back otherwise.
     */
    public synchronized void endTransaction() {
        Deque<Transaction> transactions = transactions();
        if (transactions.isEmpty()) {
            throw new IllegalStateException("No transaction is open on " + path);
        }
        Transaction transaction = transactions.pop();
        boolean successful = transaction.markedSuccessful && !transaction.childFailed;
        if (!transactions.isEmpty()) {
            if (!successful) {
                transactions.peek().childFailed = true;
            }
        } else if (!successful) {
            levelFailed = true;
        }
        if (--openLevels == 0) {
            execSQL(levelFailed ? "ROLLBACK" : "COMMIT");
        }
    }

    public synchronized void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (java.sql.SQLException e) {
            throw error(sql, e);
        }
    }

    public synchronized void execSQL(String sql, Object[] bindArgs) {
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw error(sql, e);
        }
    }

    /**
     * Runs the query with each selection argument bound as text to its "?".
     */
    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = prepare(sql, selectionArgs)) {
            if (!statement.execute()) {
                return new SQLiteCursor();
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                return new SQLiteCursor(resultSet);
            }
        } catch (java.sql.SQLException e) {
            throw error(sql, e);
        }
    }

    /**
     * Builds and runs SELECT columns FROM table WHERE selection GROUP BY groupBy HAVING having
     * ORDER BY orderBy, leaving out each clause that is null or empty. Null columns select all.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns == null || columns.length == 0 ? "*" : String.join(", ", columns));
        sql.append(" FROM ").append(table);
        appendClause(sql, " WHERE ", selection);
        appendClause(sql, " GROUP BY ", groupBy);
        appendClause(sql, " HAVING ", having);
        appendClause(sql, " ORDER BY ", orderBy);
        return rawQuery(sql.toString(), selectionArgs);
    }

    /**
     * Inserts a row. Empty values insert NULL into the nullColumnHack column.
     *
     * @param conflictAlgorithm one of the CONFLICT_ values
     * @return the row id of the new row, or -1 if none was inserted (e.g. ignored on conflict)
     */
    public synchronized long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
                                                  int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT_CLAUSES[conflictAlgorithm]);
        sql.append(" INTO ").append(table).append(" (");
        Object[] bindArgs = null;
        if (initialValues != null && initialValues.size() > 0) {
            bindArgs = new Object[initialValues.size()];
            StringBuilder placeholders = new StringBuilder();
            int i = 0;
            for (Map.Entry<String, Object> entry : initialValues.valueSet()) {
                sql.append(i > 0 ? "," : "").append(entry.getKey());
                placeholders.append(i > 0 ? ",?" : "?");
                bindArgs[i++] = entry.getValue();
            }
            sql.append(") VALUES (").append(placeholders).append(')');
        } else {
            sql.append(nullColumnHack).append(") VALUES (NULL)");
        }
        try (PreparedStatement statement = prepare(sql.toString(), bindArgs)) {
            if (statement.executeUpdate() == 0) {
                return -1;
            }
        } catch (java.sql.SQLException e) {
            throw error(sql.toString(), e);
        }
        Cursor cursor = rawQuery("SELECT last_insert_rowid()", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the number of rows changed
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        int valueCount = values.size();
        Object[] bindArgs = new Object[valueCount + (whereArgs == null ? 0 : whereArgs.length)];
        int i = 0;
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(i > 0 ? "," : "").append(entry.getKey()).append("=?");
            bindArgs[i++] = entry.getValue();
        }
        if (whereArgs != null) {
            System.arraycopy(whereArgs, 0, bindArgs, valueCount, whereArgs.length);
        }
        appendClause(sql, " WHERE ", whereClause);
        return executeUpdate(sql.toString(), bindArgs);
    }

    /**
     * Deletes the rows matching whereClause, or all rows if it is null or empty.
     *
     * @return the number of rows deleted
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        appendClause(sql, " WHERE ", whereClause);
        return executeUpdate(sql.toString(), whereArgs);
    }

    private synchronized int executeUpdate(String sql, Object[] bindArgs) {
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw error(sql, e);
        }
    }

    /**
     * Prepares sql with each argument bound to its "?" by type: numbers as integers or reals,
     * booleans as 1 or 0, byte arrays as BLOBs, null as NULL and anything else as text.
     */
    private PreparedStatement prepare(String sql, Object[] bindArgs) throws java.sql.SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            if (bindArgs != null) {
                for (int i = 0; i < bindArgs.length; i++) {
                    Object arg = bindArgs[i];
                    if (arg == null) {
                        statement.setNull(i + 1, java.sql.Types.NULL);
                    } else if (arg instanceof Double || arg instanceof Float) {
                        statement.setDouble(i + 1, ((Number) arg).doubleValue());
                    } else if (arg instanceof Number) {
                        statement.setLong(i + 1, ((Number) arg).longValue());
                    } else if (arg instanceof Boolean) {
                        statement.setLong(i + 1, (Boolean) arg ? 1 : 0);
                    } else if (arg instanceof byte[]) {
                        statement.setBytes(i + 1, (byte[]) arg);
                    } else {
                        statement.setString(i + 1, arg.toString());
                    }
                }
            }
            return statement;
        } catch (java.sql.SQLException e) {
            statement.close();
            throw e;
        }
    }

    private static void appendClause(StringBuilder sql, String name, String clause) {
        if (clause != null && !clause.isEmpty()) {
            sql.append(name).append(clause);
        }
    }

    private SQLException error(String sql, java.sql.SQLException e) {
        return new SQLException(e.getMessage() + " (" + path + ", while running: " + sql + ")", e);
    }

    /**
     * Makes the cursors of openDatabase; only null is passed, for the built-in cursor.
     */
    public interface CursorFactory {
    }
}
