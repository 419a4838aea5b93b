package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

// This is the image of the RTUChannel from the Telog API.
@JsonIgnoreProperties(ignoreUnknown = true)
class RTUChannel : Serializable {
    var id: Int? = null

    /**
     * Defaults to false, so a channel whose JSON omits this field reads as disabled.
     */
    var enabled = false

    var type: Int? = null

    var description: String? = null

    var name: String? = null
}
