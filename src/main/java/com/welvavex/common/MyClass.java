/*
 * Declares an empty public class with no fields or methods.
 */
package com.welvavex.common;

public class MyClass {
}
