package com.welvavex.unity.ui.forms

/**
 * Listener that ignores the given value.
 */
internal object NoOpIntHandler : Function1<Int, Unit> {
    /**
     * Does nothing; every Int, including negatives, is accepted and dropped.
     */
    override fun invoke(it: Int) {
    }
}
