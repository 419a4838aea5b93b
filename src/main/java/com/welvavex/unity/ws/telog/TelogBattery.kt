/*
 * Holds battery details keyed by recId, filled by Jackson from JSON with unknown properties
 * ignored.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class TelogBattery {

    var recId: String? = null
    var batteryStatus: Int? = null
    var replacementDate: String? = null
    var batteryType: Int? = null
}
