/*
 * Task result that carries a status, title and message, plus an optional map of geocoding results.
 */
package com.welvavex.unity.ui.utils

import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.ws.WebServiceException

internal class LocationSearchTaskResult(status: WebServiceException.ErrorStatus, title: String, message: String)
    : SimpleTaskResult(status, title, message) {
    /**
     * Stays null until a caller assigns it.
     */
    var geoCodeResult : Map<String, List<*>>? = null
}
