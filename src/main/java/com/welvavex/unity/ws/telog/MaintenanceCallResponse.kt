/*
 * Jackson-mapped response carrying a message and a model state with status strings.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonProperty

class MaintenanceCallResponse {
    @JsonProperty("Message")
    var message: String? = null

    @JsonProperty("ModelState")
    var modelState: ModelState? = null

    class ModelState {
        /**
         * Starts as an empty list, so it stays non-null when the JSON has no status key.
         */
        @JsonProperty("status")
        var status: ArrayList<String> = ArrayList()
    }
}
