/*
 * Holds one summary row's counts and builds the single line of text shown for it.
 */
package com.welvavex.unity.ui.syncsummary

import java.util.Locale

data class SyncSummaryDisplayItem(
    val domainItemTypeId: Long,
    val domainItemTypeTitle: String,
    val totalCount: Int,
    val priorityCount: Int,
    val priorityName: String,
    val priorityColor: String,
) {

    /**
     * For example, 5 items titled Pump with 2 priority items named high give "5 x Pump (includes 2
     * {HIGH} )"; with a zero priority count the bracket is dropped.
     */
    val text: String
        get() = if (priorityCount > 0) {
            "$totalCount x $domainItemTypeTitle (includes $priorityCount {${priorityName.uppercase(Locale.getDefault())}} )"
        } else {
            "$totalCount x $domainItemTypeTitle"
        }
}
