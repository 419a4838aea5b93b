/*
 * Mutable holder for an error title, message and a retry flag defaulting to false.
 */
package com.welvavex.unity.ws.telog

class ErrorResponse {
    var errorTitle: String? = null
    var errorMessage: String? = null
    var showRetry: Boolean = false
}
