/*
 * Turns a SyncSummary of new work order counts, grouped by work order type and then by priority
 * id, into UI text. makeSyncSummaryTitle gives one total across all groups.
 * makeSyncSummaryDisplayItemList yields one SyncSummaryDisplayItem per type, holding its total and
 * the part counted under highlighted priorities. A fixed local table supplies each priority's
 * name, highlight flag and colour, and ConfigData supplies type titles.
 */
package com.welvavex.unity.ui.syncsummary

import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.SyncSummary

object SyncSummaryUtil {
    /**
     * Priority ids that key the lookup table in makeSyncSummaryDisplayItemList, where only
     * emergency is highlighted.
     */
    private const val emergency = 1L
    private const val normal = 2L

    fun makeSyncSummaryTitle(syncSummary: SyncSummary): String {
        // Adds every count under every type and priority, so counts 2 and 3 under one type plus 1
        // under another give "6 new Work Orders".
        val title = syncSummary.workOrderTypePriorityCount.values.asSequence().map { syncSummaryItem ->
            syncSummaryItem.values.values.sumBy { count ->
                count
            }
        }.fold(0) { acc: Int, count: Int ->
            acc + count
        }
        return "$title new Work Orders"
    }

    data class CategoryValue(
            val isHighlight: Boolean,
            val colour: String
    )

    data class DomainValue(
            val description: String,
            val categoryValue: CategoryValue
    )

    fun makeSyncSummaryDisplayItemList(syncSummary: SyncSummary): List<SyncSummaryDisplayItem> {
        /**
         * A priority id missing from this table falls back to a non-highlighted Item, which the
         * filter below drops.
         */
        val domainValueMapV2: Map<Long, DomainValue> = mapOf(
                normal to DomainValue(
                        description = "normal",
                        categoryValue = CategoryValue(false, "#FFFFFF")
                ),
                emergency to DomainValue(
                        description = "emergency",
                        categoryValue = CategoryValue(true, "#F44336")
                )
        )

        return syncSummary.entrySet().map {
            data class Item(
                    val isHighlight: Boolean,
                    val count: Int,
                    val priorityName: String,
                    val priorityColor: String
            )

            val domainItemTypeId = it.key
            val domainItemTypeTitle =
                    ConfigData.getWorkOrderType(it.key).description // Assumes every key is a work order type id.
            val syncSummaryItem = it.value
            // The total includes priorities the table does not know.
            val domainItemCount = syncSummaryItem.values.values.asSequence().fold(0) { acc, count ->
                acc + count
            }
            val priorityList =
                    syncSummaryItem.entrySet().asSequence().map { priorityCountGroup ->
                        val priorityId = priorityCountGroup.key
                        val count = priorityCountGroup.value
                        domainValueMapV2[priorityId]?.let { priority ->
                            Item(
                                    isHighlight = priority.categoryValue.isHighlight,
                                    count = count,
                                    priorityName = priority.description,
                                    priorityColor = priority.categoryValue.colour
                            )
                        } ?: Item(false, count, "", "")
                    }.filter {
                        // Only emergency survives this filter, so priorities {1: 3, 2: 5, 7: 1}
                        // give totalCount 9 and priorityCount 3.
                        it.isHighlight
                    }.toList()

            val priorityCount = priorityList.fold(0) { acc, item -> acc + item.count }
            SyncSummaryDisplayItem(
                    domainItemTypeId = domainItemTypeId,
                    domainItemTypeTitle = domainItemTypeTitle,
                    totalCount = domainItemCount,
                    priorityCount = priorityCount,
                    priorityName = if (priorityList.isEmpty()) "" else priorityList.last().priorityName,
                    priorityColor = if (priorityList.isEmpty()) "" else priorityList.last().priorityColor
            )
        }
    }
}
