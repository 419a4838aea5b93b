/*
 * Filter config for work order child lists, with no filterable attributes.
 */
package com.welvavex.unity.cityworks.workorders.filtersortandcardconfig

internal object WorkOrderChildFilterConfig {
    @JvmStatic
    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
          ]
        }
    """.trimIndent()
}
