/*
 * JSON sort config for service requests, allowing sorting by status or priority, each with a
 * display label.
 */
package com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig

object ServiceRequestSortConfig {
    @JvmStatic
    val config = """{
  "sortableAttributes": [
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
