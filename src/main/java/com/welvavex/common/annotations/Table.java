package com.welvavex.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// RetentionPolicy indicates that the annotation information should be available at run time
// ElementType.TYPE indicates that the annotation can only be applied to declarations of classes
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    // the group key for the table. Multiple tables in the same database can use the same group key.
    public String key() default "";

    /**
     * Defaults to an empty array, so a table need not list any entries.
     */
    public Column[] overrideColumns() default {};

    /**
     * Raw SQL text, empty by default; nothing checks it at compile time.
     */
    public String postCreateTableSql() default "";
}
