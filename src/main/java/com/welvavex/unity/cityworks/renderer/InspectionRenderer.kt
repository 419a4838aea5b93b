package com.welvavex.unity.cityworks.renderer

import kotlin.jvm.JvmStatic

/**
 * Holds the drawing info for inspection features as Esri JSON: a simple renderer drawing every
 * inspection as one filled circle ("esriSMS"), with a "transparency" of 0.
 */
object InspectionRenderer {
    @JvmStatic
    val renderer: String = "{\"transparency\": 0, \"renderer\": {\"type\": \"simple\", \"symbol\": " +
            "{\"type\": \"esriSMS\", \"style\": \"esriSMSCircle\", \"color\": [0, 121, 107, 255], \"size\": 12, " +
            "\"outline\": {\"type\": \"esriSLS\", \"style\": \"esriSLSSolid\", \"color\": [255, 255, 255, 255], \"width\": 1}}}}"
}
