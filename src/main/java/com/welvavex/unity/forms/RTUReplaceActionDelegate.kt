/*
 * Callback that reports whether RTU replacement was selected.
 */
package com.welvavex.unity.forms

interface RTUReplaceActionDelegate {
    fun onReplaceRtu(isSelected: Boolean)
}
