/*
 * Inspection sort JSON listing three columns in order (prjStartDate, status, then priority), each
 * with its display label.
 */
package com.welvavex.unity.cityworks.inspections.filtersortandcardconfig

object InspectionSortConfig {
    @JvmStatic
    val config = """{
  "sortableAttributes": [
    {
      "columnName": "prjStartDate",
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
}"""
}
