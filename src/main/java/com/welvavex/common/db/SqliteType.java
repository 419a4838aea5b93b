/*
 * SQLite storage types; getSqliteName returns the constant's own name for use in column
 * definitions.
 */
package com.welvavex.common.db;

public enum SqliteType {
    NULL,
    INTEGER,
    FLOAT,
    TEXT,
    BLOB;

    public String getSqliteName() {
        return name();
    }
}
