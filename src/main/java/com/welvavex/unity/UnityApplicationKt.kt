/*
 * Holds a shared, optional callback that raises the application window.
 */
package com.welvavex.unity

/**
 * Null until UnityApplication.start sets it, so callers must use ?.invoke().
 */
var bringWindowToFront: (() -> Unit)? = null
