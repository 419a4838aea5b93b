/*
 * Jackson-bound recorder assignment; unknown JSON keys are ignored and an absent siteId reads as
 * 0.
 */
package com.welvavex.unity.json.work.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class TelogActiveRecorderAssignments {
    var assignedOn: String? = null
    var assignedBy: String? = null
    var siteId: Long = 0L
}
