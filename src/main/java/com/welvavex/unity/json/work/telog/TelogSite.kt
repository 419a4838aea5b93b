/*
 * Jackson-bound site record in which every field is nullable, so absent JSON keys stay null and
 * unknown keys are ignored.
 */
package com.welvavex.unity.json.work.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class TelogSite {
    var id: Long? = null
    var name: String? = null
    var userField1: String? = null
    var userField2: String? = null
    var userField3: String? = null
    var userField4: String? = null
    var userField5: String? = null
    var timeZoneId: Long? = null
    var notes: String? = null
    var x: String? = null
    var y: String? = null
    var z: String? = null
    var status: String? = null
    var typeName: String? = null

    /**
     * The annotation sits on the setter, so it controls which incoming JSON key is bound to this
     * field.
     */
    @set:JsonProperty("alarmActive")
    var alarmActive: Boolean? = null

    /**
     * Keeps the incoming key as "isInactive" rather than a name derived from the setter
     * setInactive.
     */
    @set:JsonProperty("isInactive")
    var isInactive: Boolean? = null
}
