/*
 * Inspection filter JSON with inToolbar 3 and four filterable columns, all of them fields that the
 * card config also displays.
 */
package com.welvavex.unity.cityworks.inspections.filtersortandcardconfig

object InspectionFilterConfig {

    @JvmStatic
    val config = """{
  "inToolbar": 3,
  "filterableAttributes": [
    {
      "columnName": "status"
    },
    {
      "columnName": "priority"
    },
    {
      "columnName": "inspectionTemplate"
    },
    {
      "columnName": "prjStartDate"
    }
  ]
}"""
}
