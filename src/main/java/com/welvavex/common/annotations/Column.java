package com.welvavex.common.annotations;

import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because these settings are read by reflection while the program
 * runs, and the target limits it to fields. An attribute left at its default means nothing was set
 * for it. Use accessorType only when no built-in accessor fits the field's type, since a custom
 * accessor costs more per row than the built-in ones.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Sqlite data type for this column. See {DbSchema#translateType(Class)} for default types used
     * based on java type.
     * @return value for {@link SqliteType}
     */
    public SqliteType type() default SqliteType.NULL;
    /**
     * Default value for this column. For example, a column of type {{@link SqliteType#INTEGER}
     * could be assigned {@link SqliteDefault#CURRENT_TIME}
     * @return
     */
    public SqliteDefault sqliteDefault() default SqliteDefault.NULL;
    /**
     * Nullable attribute for column
     * @return
     */
    public boolean nullable() default true;
    /**
     * Primary key for table?
     * @return
     */
    public boolean id() default false;
    /**
     * Column name
     * @return
     */
    public String name() default "";
    /**
     * Freeform config attributes
     * @return
     */
    public String config() default "";
    /**
     * set the column name to the same as this field
     */
    String field() default "";
    /**
     * Whether to sync this column on update. Defaults to true.
     */
    boolean setOnUpdate() default true;

    /**
     * Name of method on target type used to get the column value.
     */
    String getter() default "";

    /**
     * Name of method on target type used to set the value
     */
    String setter() default "";

    /**
     * Class to use to custom accessor to get value from cursor and set value in content values.
     * Specifying accessor class is less efficient than using the built in types. It is not
     * recommended for extensive use.
     */
    Class accessorType() default Object.class;
}
