/*
 * Sort config for work order child lists, offering sorting by displayName and displayType, each
 * paired with a display name.
 */
package com.welvavex.unity.cityworks.workorders.filtersortandcardconfig

internal object WorkOrderChildSortConfig {
    @JvmStatic
    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "displayName",
              "displayName": "Display Name"
            },
            {
              "columnName": "displayType",
              "displayName": "Display Type"
            }
          ]
        }
    """.trimIndent()
}
