/*
 * Holds one inspection record decoded with kotlinx.serialization, where every property is nullable
 * and defaults to null so absent keys decode as null; the companion carries a JSON field-selection
 * string naming the same keys.
 */
package com.welvavex.cityworks.api.models.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Inspection query result.
 */
@Serializable
data class InspectionQueryResult(
    @SerialName("InspectionId")
    val inspectionId: Long? = null,

    @SerialName("InspTemplateName")
    val inspTemplateName: String? = null,

    @SerialName("Status")
    val status: String? = null,

    @SerialName("InspectedBy")
    val inspectedBy: String? = null,

    @SerialName("EntitySid")
    val entitySid: Long? = null,

    @SerialName("EntityType")
    val entityType: String? = null,

    @SerialName("EntityUid")
    val entityUid: String? = null
) {
    companion object {
        val responseFields = """{
    "InspectionId":true,
    "InspTemplateName":true,
    "Status":true,
    "InspectedBy":true,
    "EntityType":true,
    "EntityUid":true,
    "EntitySid":true
}"""
    }
}
