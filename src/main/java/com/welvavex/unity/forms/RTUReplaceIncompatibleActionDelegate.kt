/*
 * Callback for replacing an incompatible RTU, with no arguments.
 */
package com.welvavex.unity.forms

interface RTUReplaceIncompatibleActionDelegate {
    fun onReplaceInCompatibleRtu()
}
