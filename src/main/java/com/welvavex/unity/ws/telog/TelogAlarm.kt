/*
 * Holds one alarm as a mutable, Serializable bean filled by Jackson from JSON, skipping any
 * properties not declared here.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
class TelogAlarm : Serializable {

    var id: Int? = null
    var sourceName: String? = null
    var sourceId: Int? = null
    var siteId: Int? = null
    var measurementId: Int? = null
    var alarmTypeId: Int? = null
    var alarmType: String? = null
    var title: String? = null
    var activationTime: Date? = null
    var deactivationTime: Date? = null
    /**
     * Not nullable, so it stays false when the JSON omits it.
     */
    var isHighlighted: Boolean = false
}
