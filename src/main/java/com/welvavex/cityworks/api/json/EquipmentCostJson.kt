/*
 * Holds one equipment cost record for kotlinx.serialization, mapping the JSON keys named in
 * SerialName to Kotlin properties; only the two entity fields are var, so they can be set after
 * decoding.
 */
package com.welvavex.cityworks.api.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so an object missing any of these keys still decodes; dates and
 * status stay as raw strings.
 */
@Serializable
data class EquipmentCostJson(
    @SerialName("equipment_cost_id") val costId: Int? = null,
    @SerialName("equipment_crew") val crew: Int? = null,
    @SerialName("equipment_equipment") val equipmentId: Int? = null,
    @SerialName("equipment_hours") val hours: Double? = null,
    @SerialName("equipment_units") val units: Double? = null,
    @SerialName("equipment_account") val account: String? = null,
    @SerialName("equipment_start_date") val startDate: String? = null,
    @SerialName("equipment_finish_date") val finishDate: String? = null,
    @SerialName("cost_status") val costStatus: String? = null,
    @SerialName("equipment_cost_asset") val equipmentCostAsset: String? = null,

    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("EntityUid") var entityUid: String? = null
)
