/*
 * Immutable description of one mapped column: its SQLite type, default, name and extra definition
 * text, together with the reflective getter and setter, accessor and field type that are used to
 * move values between objects and rows. getColumnDefinition joins name, type and config into one
 * column clause, so name "port", type INTEGER and config "NULL" give "port INTEGER NULL". toString
 * returns the bare name, which DbUtils uses as the ContentValues key.
 */
package com.welvavex.common.db;

import java.lang.reflect.Method;

public class GenericColumn implements SqliteColumn {
    private final SqliteType type;
    private final SqliteDefault sqliteDefault;
    private final String name;
    private final String config;
    private final Method getter;
    private final Method setter;
    private final Accessor dbUtilsAccessor;
    private final Class fieldType;
    private final boolean setOnUpdate;

    public GenericColumn(SqliteType type,
                         SqliteDefault sqliteDefault,
                         String name, String config,
                         Method getter, Method setter,
                         Accessor dbUtilsAccessor,
                         Class fieldType, boolean setOnUpdate) {
        this.type = type;
        this.sqliteDefault = sqliteDefault;
        this.name = name;
        this.config = config;
        this.getter = getter;
        this.setter = setter;
        this.dbUtilsAccessor = dbUtilsAccessor;
        this.fieldType = fieldType;
        this.setOnUpdate = setOnUpdate;
    }

    public SqliteType getSqliteType() {
        return type;
    }

    @Override
    public SqliteDefault getSqliteDefault() {
        return sqliteDefault;
    }

    @Override
    public String getSqliteDefn() {
        return name + " " + type.getSqliteName();
    }

    public String getName() {
        return name;
    }

    public String getColumnDefinition() {
        return getSqliteDefn() + " " + config;
    }

    public Method getGetter() {
        return getter;
    }

    public Method getSetter() {
        return setter;
    }

    public Accessor getDbUtilsAccessor() {
        return dbUtilsAccessor;
    }

    public Class getFieldType() {
        return fieldType;
    }

    public boolean isSetOnUpdate() {
        return setOnUpdate;
    }

    @Override
    public String toString() {
        return getName();
    }
}
