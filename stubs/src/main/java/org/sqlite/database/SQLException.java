package org.sqlite.database;

/**
 * Stand-in for org.sqlite.database.SQLException of the sqlite.org Android bindings: an unchecked
 * database error. The stand-in SQLiteDatabase throws it for every error sqlite-jdbc reports.
 */
public class SQLException extends RuntimeException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
