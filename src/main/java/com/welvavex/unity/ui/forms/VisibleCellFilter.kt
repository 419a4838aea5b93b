/*
 * Keeps form cells that are visible, plus the blank padding column whatever its visibility.
 */
package com.welvavex.unity.ui.forms

internal object VisibleCellFilter : Function1<FormCellItem, Boolean> {
    override fun invoke(it: FormCellItem) =
        it.visibleProperty.get() || it.columnName == "_WINDOWS_BLANK_PADDING_COLUMN_NAME"

}
