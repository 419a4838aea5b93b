/*
 * JSON filter config for child items, with inToolbar set to 3 and no filterable attributes.
 */
package com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig

object ServiceRequestChildFilterConfig {
    @JvmStatic
    val config = """{
  "inToolbar": 3,
  "filterableAttributes": [
  ]
}"""
}
