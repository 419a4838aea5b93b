/*
 * Abstract list-dialog contract whose platform implementation is set in the static nullable
 * instance, with helpers that build the PickListItem lists it shows.
 */
package com.welvavex.unity

import com.welvavex.unity.util.PickListItem
import com.welvavex.unity.util.getText

abstract class GenericListDialog {

    companion object {
        @JvmStatic
        var instance: GenericListDialog? = null
        const val EACH_ASSET_IN_EACH_ACTIVITY = "EACH"
        const val ALL_ASSET_IN_SINGLE_ACTIVITY = "ALL"
    }

    abstract fun show(
        dialogData: GenericListDialogData,
        onPositiveButtonClicked: ((PickListItem<Any>?) -> Unit)? = null,
        onNegativeButtonClicked: ((PickListItem<Any>?) -> Unit)? = null
    )

    /**
     * The ids "EACH" and "ALL" equal the companion constants, so a picked item's id can be
     * compared against them.
     */
    fun getDomainItemCreateTypeItems(): List<PickListItem<Any>> {
        return mutableListOf(
            PickListItem("EACH", getText(R.string.each_asset), false, false),
            PickListItem("ALL", getText(R.string.all_asset), false, false)
        )
    }

    /**
     * Wraps a plain message as a single unselected item so that it goes through the same list
     * dialog.
     */
    fun getGeneralTextDialog(dialogMessage:String): MutableList<PickListItem<Any>> {
        return mutableListOf(
            PickListItem("", dialogMessage, false, false)
        )
    }
}
