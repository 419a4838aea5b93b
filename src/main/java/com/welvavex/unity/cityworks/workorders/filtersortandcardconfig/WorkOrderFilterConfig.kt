/*
 * Filter config for the work order list. Status, priority, workOrderType and projStartDate are
 * filterable, the same columns used on the work order card.
 */
package com.welvavex.unity.cityworks.workorders.filtersortandcardconfig

internal object WorkOrderFilterConfig{
    @JvmStatic
    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
            {
              "columnName": "status"
            },
            {
              "columnName": "priority"
            },
            {
              "columnName": "workOrderType"
            },
            {
              "columnName": "projStartDate"
            }
          ]
        }
    """.trimIndent()
}
