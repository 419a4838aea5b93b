/*
 * Mutable status of a maintenance call with its record id, status code and next expected call
 * time, plus an optional progress log entry.
 */
package com.welvavex.unity.ws.telog

import java.util.Date

class MaintenanceCallStatus {
    var recId: String? = null
    /**
     * Boxed Integer, starting at -1 until a status is assigned.
     */
    var status: Integer = Integer(-1)
    var nextExpectedCall: Date? = null
    var progressLog: ProgressLog? = null

    class ProgressLog {
        var name: String? = null
        var time: Date? = null
        var source: String? = null
        var message: String? = null
        var localEndpoint: String? = null
        var remoteEndpoint: String? = null
    }
}
