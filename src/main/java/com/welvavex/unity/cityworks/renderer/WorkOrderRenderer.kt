package com.welvavex.unity.cityworks.renderer

import kotlin.jvm.JvmStatic

/**
 * Holds the drawing info for work order features as Esri JSON: a simple renderer drawing every
 * work order as one filled circle ("esriSMS"), with a "transparency" of 0.
 */
object WorkOrderRenderer {
    @JvmStatic
    val renderer: String = "{\"transparency\": 0, \"renderer\": {\"type\": \"simple\", \"symbol\": " +
            "{\"type\": \"esriSMS\", \"style\": \"esriSMSCircle\", \"color\": [230, 81, 0, 255], \"size\": 12, " +
            "\"outline\": {\"type\": \"esriSLS\", \"style\": \"esriSLSSolid\", \"color\": [255, 255, 255, 255], \"width\": 1}}}}"
}
