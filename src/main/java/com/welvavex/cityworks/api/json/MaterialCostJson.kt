/*
 * Holds one material cost record for kotlinx.serialization, mapping the JSON keys given in each
 * SerialName onto Kotlin properties; every property has a default, so any key may be absent when
 * decoding.
 */
package com.welvavex.cityworks.api.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing units key decodes to 1.0 rather than null; entityType and entityUid are var, so they
 * can be set after decoding.
 */
@Serializable
data class MaterialCostJson(
    @SerialName("material_cost_id")
    val costId: Int? = null,
    @SerialName("material_crew")
    val crew: Int? = null,
    @SerialName("material_material")
    val materialId: Int? = null,
    @SerialName("material_account")
    val account: String? = null,
    @SerialName("material_date")
    val transDate: String? = null,
    @SerialName("material_units")
    val units: Double = 1.0,
    @SerialName("material_description")
    val description: String? = null,
    @SerialName("cost_status")
    val costStatus: String? = null,
    @SerialName("material_cost_asset")
    val materialCostAsset: String? = null,
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUid")
    var entityUid: String? = null,
)
