package com.welvavex.unity.forms

/**
 * Implemented by whoever shows the copy-confirmation dialog.
 */
interface ConfirmCopyActionDelegate {
    /**
     * Show dialogue with confirm copy prompt
     */
    fun onShowConfirmCopy()
}
