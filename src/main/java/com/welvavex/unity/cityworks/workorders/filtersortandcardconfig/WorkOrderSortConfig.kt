/*
 * Sort config for the work order list, offering projected start date, status and priority in that
 * order, each paired with a display name.
 */
package com.welvavex.unity.cityworks.workorders.filtersortandcardconfig

internal object WorkOrderSortConfig {
    @JvmStatic
    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "projStartDate",
              "displayName": "Projected Start Date/Time"
            },
            {
              "columnName": "status",
              "displayName": "Status"
            },
            {
              "columnName": "priority",
              "displayName": "Priority"
            }
          ]
        }
    """.trimIndent()
}
