/*
 * Builds a SQLite table description for a model class by reflecting over its fields and their
 * Column annotations, then uses it to create the table and to convert rows to objects and objects
 * to ContentValues. The constructor walks the class and its superclasses once and fixes the column
 * map, in superclass-first field order. createTable, getItem, setItem and findById all reuse that
 * map. Each GenericColumn carries the getter, setter and type accessor that reading and writing go
 * through.
 */
package com.welvavex.common.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Simple generic implementation of CommonConfigTable uses reflection to serialize different types.
 */
public abstract class CommonGenericConfigTable<T> extends CommonConfigTable<T> {
    protected final String TABLE_NAME;
    /**
     * Keyed by the lower-cased column name and kept in insertion order, so CREATE TABLE columns,
     * getSqliteColumns and row reading all follow the same superclass-first field order.
     */
    protected final Map<String, GenericColumn> columnMap;
    /**
     * Array view of the same GenericColumn objects in columnMap, built once in the constructor.
     */
    protected final SqliteColumn[] sqliteColumns;
    protected final Class<T> clazz;
    /**
     * Table-level key clause appended verbatim to CREATE TABLE; when set, per-field id columns get
     * no inline PRIMARY KEY.
     */
    protected String primaryKey;
    protected String defaultSortOrder;
    /**
     * Semicolon-separated statements run after CREATE TABLE; see createTable.
     */
    protected String postCreateTableSql;

    public CommonGenericConfigTable(Class<T> clazz) {
        // Defaults the sort order to ascending id.
        this(clazz, "id ASC");
    }

    public CommonGenericConfigTable(Class<T> clazz, String defaultSortOrder) {
        // Defaults the table name to the lower-cased simple class name, e.g. a class UserProfile
        // maps to table userprofile.
        this(clazz, defaultSortOrder, clazz.getSimpleName().toLowerCase());
    }

    public CommonGenericConfigTable(Class<T> clazz, String defaultSortOrder , String tableName) {
        this.clazz = clazz;
        this.TABLE_NAME = tableName;
        // Fresh maps are passed in because initialize recurses and fills them across the whole
        // class hierarchy; primaryKey and postCreateTableSql are also set as a side effect during
        // this call.
        this.columnMap = initialize(new LinkedHashMap<>(), clazz, new HashMap<>());
        // Built after initialize so it holds every discovered column.
        this.sqliteColumns = columnMap.values().toArray(new SqliteColumn[0]);
        this.defaultSortOrder = defaultSortOrder;
    }

    /**
     * Initialize the list of columns for the table.
     */
    private Map<String, GenericColumn> initialize(LinkedHashMap<String, GenericColumn> sqliteColumnList,
                                                  Class<?> tmpClazz,
                                                  Map<String, Column> overrideColumns) {
        // Recursion ends when getSuperclass returns null above Object.
        if (tmpClazz != null) {
            final Table tableAnnotation = tmpClazz.getAnnotation(Table.class);
            if (tableAnnotation != null) {
                // The subclass annotation is read before recursing upward, so the most-derived
                // Table key wins and ancestors cannot replace it.
                if (TextUtils.isEmpty(primaryKey)) {
                    primaryKey = tableAnnotation.key();
                }
                if (!TextUtils.isEmpty(tableAnnotation.postCreateTableSql())) {
                    // Unlike primaryKey, this is overwritten at every level with a non-empty
                    // value, and ancestors are read after subclasses, so the highest ancestor that
                    // declares it wins.
                    postCreateTableSql = tableAnnotation.postCreateTableSql();
                }
                final Column[] overrideColumnsArray = tableAnnotation.overrideColumns();
                for (final Column column : overrideColumnsArray) {
                    String fieldName = column.field();
                    // Overrides are matched to fields by name, falling back to the column name
                    // when field is empty.
                    if (fieldName.isEmpty()) {
                        fieldName = column.name();
                    }
                    if (fieldName.isEmpty()) {
                        LogUtils.e("Don't know how to handle overrideColumn with no field or name: " +
                                tmpClazz.getSimpleName() + " annotation " + column);
                    } else if (!overrideColumns.containsKey(fieldName)) {
                        overrideColumns.put(fieldName, column);
                    }
                }
            }

            // Recursing before reading this class's fields makes superclass columns enter the
            // LinkedHashMap first; by the time any field is processed, every Table annotation in
            // the chain has been seen, so primaryKey is final.
            initialize(sqliteColumnList, tmpClazz.getSuperclass(), overrideColumns);

            final Field[] fields = tmpClazz.getDeclaredFields();
            for (final Field field : fields) {
                Column column = field.getAnnotation(Column.class);
                final Column overrideColumn = overrideColumns.get(field.getName());
                if (overrideColumn != null) {
                    LogUtils.i(
                            tmpClazz.getSimpleName() + "." + field.getName() + " using column override.");
                    // An override replaces the field's own Column annotation entirely rather than
                    // merging with it.
                    column = overrideColumn;
                }
                if (column != null) {
                    String config = "";
                    // The inline PRIMARY KEY is used only when no table-level key exists;
                    // otherwise the id column just gets a NULL or NOT NULL clause.
                    if (column.id() && TextUtils.isEmpty(primaryKey)) {
                        config = "PRIMARY KEY ON CONFLICT REPLACE";
                    } else {
                        if (column.nullable()) {
                            config += " NULL ";
                        } else {
                            config += " NOT NULL ";
                        }
                    }
                    // Example: a non-nullable column with an empty config yields " NOT NULL  "
                    // plus a trailing space; SQLite ignores the extra whitespace.
                    config += " " + column.config();

                    final String name = field.getName();
                    // Extract data type from field.getType() unless overridden by explicit type.
                    Class<?> type = field.getType();
                    if (column.accessorType() != Object.class) {
                        // accessorType lets a field be read and written as a different Java type;
                        // it also drives the setter lookup and the accessor choice below.
                        type = column.accessorType();
                    }

                    Method getter;
                    try {
                        final String getterName;
                        if (!TextUtils.isEmpty(column.getter())) {
                            getterName = column.getter();
                        } else {
                            getterName = getBeanGetterName(field);
                        }
                        getter = tmpClazz.getMethod(getterName);
                    } catch (NoSuchMethodException nsme) {
                        try {
                            getter = tmpClazz.getMethod(field.getName());
                        } catch (NoSuchMethodException nsme2) {
                            final String message = "Unable to find getter for field: " +
                                    name + " class " + tmpClazz.getSimpleName() + " : " + nsme.getMessage();
                            LogUtils.e(message, nsme);
                            throw new RuntimeException(message, nsme);
                        }
                    }

                    Method setter;
                    try {
                        final String setterName;
                        if (!TextUtils.isEmpty(column.setter())) {
                            setterName = column.setter();
                        } else {
                            setterName = getBeanSetterName(field);
                        }
                        // The setter must accept exactly the resolved type; a setter taking a
                        // boxed type does not match a primitive field type.
                        setter = tmpClazz.getMethod(setterName, type);
                    } catch (NoSuchMethodException nsme) {
                        try {
                            // Covers fields that already start with "is": a field isActive falls
                            // back to setActive.
                            final String alternativeSetterName = field.getName().replaceFirst("^is", "set");
                            setter = tmpClazz.getMethod(alternativeSetterName, type);
                        } catch (NoSuchMethodException nsme2) {
                            final String message = "Unable to find setter for field: " +
                                    name + " class " + tmpClazz.getSimpleName() + " : " + nsme.getMessage();
                            LogUtils.e(message, nsme);
                            throw new RuntimeException(message, nsme);
                        }
                    }

                    Accessor cursorAccessor = null;
                    SqliteType inferredColumnType = null;

                    // The order matters: model references are tested first and stored as INTEGER;
                    // enums stored as TEXT unless the column explicitly asks for another type.
                    if (AbstractModel.class.isAssignableFrom(type)) {
                        cursorAccessor = Accessor.ABSTRACT_MODEL;
                        inferredColumnType = SqliteType.INTEGER;
                    } else if (type.equals(Long.class) || long.class.equals(type)) {
                        cursorAccessor = Accessor.LONG;
                        inferredColumnType = SqliteType.INTEGER;
                    } else if (type.equals(String.class)) {
                        cursorAccessor = Accessor.STRING;
                        inferredColumnType = SqliteType.TEXT;
                    } else if (type.equals(Double.class) || double.class.equals(type)) {
                        cursorAccessor = Accessor.DOUBLE;
                        inferredColumnType = SqliteType.FLOAT;
                    } else if (type.equals(Integer.class) || int.class.equals(type)) {
                        cursorAccessor = Accessor.INTEGER;
                        inferredColumnType = SqliteType.INTEGER;
                    } else if (type.equals(Boolean.class) || boolean.class.equals(type)) {
                        cursorAccessor = Accessor.BOOLEAN;
                        inferredColumnType = SqliteType.INTEGER;
                    } else if (type.equals(Date.class)) {
                        cursorAccessor = Accessor.DATE;
                        inferredColumnType = SqliteType.INTEGER;
                    } else if (Enum.class.isAssignableFrom(type)) {
                        // An enum column declared TEXT, or left at the NULL default, uses the text
                        // accessor; any other declared type uses the integer accessor.
                        if (column.type() == SqliteType.TEXT || column.type() == SqliteType.NULL) {
                            cursorAccessor = new Accessor.EnumAccessor(type);
                            inferredColumnType = SqliteType.TEXT;
                        } else {
                            cursorAccessor = new Accessor.EnumIntAccessor(type);
                            inferredColumnType = SqliteType.INTEGER;
                        }
                    } else {
                        // For an unsupported type the column is still added, with a null accessor
                        // and the annotation's declared type.
                        LogUtils.e("GenericConfigTable: Don't know how to get type: "
                                + type.getSimpleName());
                    }

                    // Without an explicit name the field name is kept with its case, e.g. field
                    // createdAt gives column name createdAt but map key createdat.
                    final String lowerCaseName = (column.name().isEmpty()) ? name : column.name().toLowerCase();
                    SqliteType columnType = column.type();
                    // NULL is treated as "not specified", so the inferred type applies only then.
                    if (column.type() == SqliteType.NULL && inferredColumnType != null) {
                        columnType = inferredColumnType;
                    }
                    sqliteColumnList
                            .put(lowerCaseName.toLowerCase(), new GenericColumn(columnType,
                                            column.sqliteDefault(), lowerCaseName, config, getter, setter, cursorAccessor, type,
                                            column.setOnUpdate()));
                }
            }
        }
        return sqliteColumnList;
    }

    /**
     * Produces isActive for a primitive boolean field active and getActive for every other type.
     */
    private String getBeanGetterName(final Field field) {
        final String fieldName = field.getName();
        // Only primitive boolean gets the "is" prefix; a Boolean wrapper field gets "get".
        if (field.getType().equals(boolean.class) || field.getType().equals(boolean.class)) {
            return "is" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        } else {
            return "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        }
    }

    private String getBeanSetterName(final Field field) {
        final String fieldName = field.getName();
        // Example: field name gives setName.
        return "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    public void createTable(SQLiteDatabase db) {
        // Builds one statement of the form CREATE TABLE name ( col1, col2, key ), taking column
        // definitions in map order.
        final StringBuilder builder = new StringBuilder("CREATE TABLE ").append(getTableName()).append(" ( ");
        for (final GenericColumn column : columnMap.values()) {
            builder.append(column.getColumnDefinition()).append(", ");
        }
        if (!TextUtils.isEmpty(primaryKey)) {
            builder.append(primaryKey).append(", ");
        }
        // Removes only the final comma, leaving its trailing space before the closing parenthesis.
        builder.delete(builder.length() - 2, builder.length() - 1);
        builder.append(")");
        LogUtils.i(builder.toString());

        db.execSQL(builder.toString());

        if (!TextUtils.isEmpty(postCreateTableSql)) {
            // Split is naive: a semicolon inside a string literal would cut a statement.
            final String[] commands = postCreateTableSql.split(";");
            for (final String command : commands) {
                LogUtils.i("Executing post create SQL: " + command);
                db.execSQL(command);
            }
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        return sqliteColumns;
    }

    @Override
    public String getDefaultSortOrder() {
        return defaultSortOrder;
    }

    @Override
    public T getItem(Cursor cursor) {
        final T t;
        try {
            // Requires an accessible no-argument constructor; on failure the row yields null
            // instead of an object.
            t = clazz.newInstance();
        } catch (InstantiationException e) {
            LogUtils.e("InstantiationException: Unable to instantiate instance of class: " +
                    clazz.getSimpleName() + e.getMessage(), e);
            return null;
        } catch (IllegalAccessException e) {
            LogUtils.e("IllegalAccessException: Unable to instantiate instance of class: " +
                    clazz.getSimpleName() + e.getMessage(), e);
            return null;
        }
        // Every mapped column is read, so the cursor must include all of them.
        for (final GenericColumn column : columnMap.values()) {
            readObject(t, cursor, column);
        }
        return t;
    }

    /**
     * Failures are logged per column and swallowed, so one bad column leaves that property at its
     * default while the rest are still filled.
     */
    protected void readObject(Object t, Cursor cursor, GenericColumn column) {
        try {
            final Object o;
            try {
                o = column.getDbUtilsAccessor().get(cursor, column);
            } catch(IllegalArgumentException iae) {
                // Rethrown with class and column context; the outer IllegalArgumentException
                // handler then catches and logs it, so it does not escape this method.
                throw new IllegalArgumentException("Failed to load value: " +
                        clazz.getSimpleName() + "." + column.getName() + " " + iae.getMessage(), iae);
            }
            column.getSetter().invoke(t, o);
        } catch (IllegalAccessException iae) {
            LogUtils.e("IllegalAccessException: Failed to set value on object: " +
                    clazz.getSimpleName()
                    + " : " + column.getName() + " " + iae.getMessage(), iae);
        } catch (InvocationTargetException ite) {
            LogUtils.e("InvocationTargetException: Failed to set value on object: " +
                    clazz.getSimpleName() + " : "
                    + column.getName() + " " + ite.getMessage(), ite);
        } catch (IllegalArgumentException ex) {
            LogUtils.e("IllegalArgumentException: Failed to set value on object: " +
                    clazz.getSimpleName()
                    + " : " + column.getName() + " " + ex.getMessage(), ex);
        }
    }

    @Override
    public ContentValues setItem(T t) {
        // A full write includes every column.
        return setItem(t, false);
    }

    public ContentValues setItem(T t, boolean update) {
        final ContentValues contentValues = new ContentValues();
        for (final GenericColumn column : columnMap.values()) {
            // On update, only columns flagged setOnUpdate are written, so the others keep their
            // stored values.
            if (update && !column.isSetOnUpdate()) {
                continue;
            }
            column.getDbUtilsAccessor().set(contentValues, column, t);
        }
        return contentValues;
    }

    public SqliteColumn getColumn(String name) {
        // Lookup is case-insensitive because map keys are lower-cased.
        return columnMap.get(name.toLowerCase());
    }

    /**
     * Looks up a single item by its id.
     */
    public T findById(boolean tempDb, long id) {
        // Always queries a column literally named id, whatever primaryKey declares; tempDb is
        // passed through to querySingleItem.
        String where = "id = ?";
        String[] selectionArgs = new String[] {String.valueOf(id)};
        return querySingleItem(tempDb, where, selectionArgs);
    }
}
