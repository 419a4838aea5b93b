/*
 * JSON sort config for child items, allowing sorting by displayName or displayType, each shown
 * with a readable label.
 */
package com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig

object ServiceRequestChildSortConfig {
    @JvmStatic
    val config = """{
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
}"""
}
