/*
 * Child filter JSON setting inToolbar to 3 with no filterable attributes.
 */
package com.welvavex.unity.cityworks.inspections.filtersortandcardconfig

object InspectionChildFilterConfig {
    @JvmStatic
    val config = """{
  "inToolbar": 3,
  "filterableAttributes": [
  ]
}"""
}
