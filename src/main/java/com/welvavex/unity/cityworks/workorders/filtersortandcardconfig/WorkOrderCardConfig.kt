/*
 * Holds the fixed JSON layout for a work order list card. It shows workOrderId as the title and
 * projStartDate as a date subtitle. Status and priority share one row, and workOrderType sits on
 * the next. The avatar is driven by priority.
 */
package com.welvavex.unity.cityworks.workorders.filtersortandcardconfig

internal object WorkOrderCardConfig{
    @JvmStatic
    val config = """
        {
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
                "projStartDate"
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
                "workOrderId"
              ],
              "key": "single_field"
            }
          ]
        }
    """.trimIndent()
}
