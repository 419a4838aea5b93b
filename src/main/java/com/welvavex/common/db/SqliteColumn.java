/*
 * The minimal column contract DbUtils relies on: type, default and definition text.
 */
package com.welvavex.common.db;

public interface SqliteColumn {
    SqliteType getSqliteType();
    SqliteDefault getSqliteDefault();
    String getSqliteDefn();
}
