/*
 * Declares an attribute-free marker annotation for fields, methods and types, kept at runtime so
 * reflection can read it.
 */
package com.welvavex.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DontObfuscate {

}
