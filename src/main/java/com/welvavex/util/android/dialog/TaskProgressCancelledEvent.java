/*
 * Empty class with no fields or methods, so it carries meaning only through its type.
 */
package com.welvavex.util.android.dialog;

public class TaskProgressCancelledEvent {
}
