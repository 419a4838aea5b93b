/*
 * Child sort JSON that pairs each sortable column, displayName and displayType, with the label
 * shown for it.
 */
package com.welvavex.unity.cityworks.inspections.filtersortandcardconfig

object InspectionChildSortConfig {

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
