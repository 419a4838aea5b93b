/*
 * Holds one serializable alarm filter group, a map of options whose isSelected flags are counted
 * to decide whether the filter is applied and what subtitle to show. While filterToggleChecked is
 * false, options flagged isFilterable are left out of both the selected count and the total.
 */
package com.welvavex.unity.telog

import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.util.getText
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class TelogAlarmsFilterItem(
    val id: Int,
    val title: String,
    val plurals: Int,
    var items: HashMap<Int, TelogAlarmsFilterOption>,
    var filterToggleVisible: Boolean = false,
    var filterToggleChecked: Boolean = false,
    var filterToggleLabel: String = "",
    @Transient
    var filterToggleOnChange: ((isChecked: Boolean) -> Unit)? = null
) : java.io.Serializable {
    var selectedIds: String = ""

    /**
     * Selecting every option makes the selected count equal the total, so isApplied then returns
     * false.
     */
    fun clear() = items.forEach { it.value.isSelected = true }

    /**
     * The item filter is applied when some items exists and some
     * of them aren't selected
     */
    fun isApplied(): Boolean {
        val selectedItemsCount = selectedItemsCount
        val itemsCount = if (filterToggleChecked) items.size else items.filter { !it.value.isFilterable }.size
        // Example: with 5 counted options, 2 selected gives true, while 5 or 0 selected gives
        // false.
        return (selectedItemsCount != itemsCount) && (selectedItemsCount != 0)
    }

    fun getTitleWithCount(count: Int): String =
        Platform.getInstance().getQuantityString(plurals, count, count)

    fun getSubtitle() = getSubtitle(selectedItemsCount)
    private fun getSubtitle(selectedItemsCount: Int) =
        if (selectedItemsCount == if (filterToggleChecked) items.size else items.filter { !it.value.isFilterable }.size)
            getText(R.string.telog_alarms_filter_subtitle_all)
        else
            "($selectedItemsCount)"

    private val selectedItemsCount get() = if (filterToggleChecked) items.filter { it.value.isSelected }.size else items.filter { it.value.isSelected && !it.value.isFilterable }.size
}
