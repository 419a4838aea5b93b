/*
 * Holds one inspection query row with an optional id, plus a JSON field map naming only
 * InspectionId.
 */
package com.welvavex.cityworks.api.models.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspectionUserQueryResult(
    @SerialName("InspectionId")
    val inspectionId: Long? = null
) {
    companion object {
        /**
         * trimIndent strips the shared indentation, so the string is a plain JSON object.
         */
        val responseFields = """
            {
                "InspectionId":true
            }
        """.trimIndent()
    }
}
