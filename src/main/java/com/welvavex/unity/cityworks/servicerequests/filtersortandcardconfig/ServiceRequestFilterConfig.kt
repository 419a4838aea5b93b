/*
 * JSON filter config for service requests, listing status, priority, workOrderType and
 * prjCompleteDate as filterable columns, with inToolbar set to 3.
 */
package com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig

object ServiceRequestFilterConfig {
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
      "columnName": "workOrderType"
    },
    {
      "columnName": "prjCompleteDate"
    }
  ]
}"""
}
