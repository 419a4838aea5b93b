/*
 * Supplies the JSON layout for a service request card as a raw string: requestId as the title,
 * prjCompleteDate as a date subtitle, and two rows with status and priority first, then
 * workOrderType.
 */
package com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig

object ServiceRequestCardConfig {
    /**
     * The avatar keys off priority: codes "1" to "7" each map to a short label in valueMap and a
     * color in colorMap.
     */
    @JvmStatic
    val config = """{
  "showAvatar": true,
  "rows": [
    [
      {
        "values": [
          "status"
        ],
        "key": "single_field"
      },
      {
        "values": [
          "priority"
        ],
        "key": "single_field"
      }
    ],
    [
      {
        "values": [
          "workOrderType"
        ],
        "key": "single_field"
      }
    ]
  ],
  "subtitle": [
    {
      "values": [
        "prjCompleteDate"
      ],
      "key": "single_field_date"
    }
  ],
  "avatar": {
    "columnName": "priority",
    "valueMap": {
      "1": "E",
      "2": "H",
      "3": "MH",
      "4": "M",
      "5": "ML",
      "6": "L",
      "7": "D"
    },
    "colorMap": {
      "1": "#ffbc3800",
      "2": "#ffbc3800",
      "3": "#ffe69200",
      "4": "#ffe69200",
      "5": "#ffe69200",
      "6": "#ff39b54a",
      "7": "#B3B3B3"
    }
  },
  "title": [
    {
      "values": [
        "requestId"
      ],
      "key": "single_field"
    }
  ]
}"""
}
