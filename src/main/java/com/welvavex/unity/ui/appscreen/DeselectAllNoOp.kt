/*
 * A no-argument callback whose invoke does nothing at all.
 */
package com.welvavex.unity.ui.appscreen

internal object DeselectAllNoOp: () -> Unit {
    override fun invoke() {

    }

}
