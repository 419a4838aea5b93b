/*
 * Holds the inspection list card layout as a raw JSON string, which names the fields shown in the
 * avatar, title, subtitle and rows.
 */
package com.welvavex.unity.cityworks.inspections.filtersortandcardconfig

object InspectionCardConfig {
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
          "inspectionTemplate"
        ],
        "key": "single_field"
      }
    ]
  ],
  "subtitle": [
    {
      "values": [
        "prjStartDate"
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
        "inspectionId"
      ],
      "key": "single_field"
    }
  ]
}"""
}
