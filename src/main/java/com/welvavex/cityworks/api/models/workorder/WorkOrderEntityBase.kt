/*
 * Holds one entity attached to a work order as a mutable model that kotlinx.serialization maps to
 * and from the JSON keys given by each @SerialName, so Kotlin names like facilityId read the key
 * Facility_Id.
 */
package com.welvavex.cityworks.api.models.workorder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a JSON object missing any key still decodes
 * and leaves that field null; unless the Json instance sets encodeDefaults, fields still null are
 * omitted on encoding.
 */
@Serializable
open class WorkOrderEntityBase(
    @SerialName("Address") var address: String? = null,
    @SerialName("EntitySid") var entitySid: Int? = null,
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("EntityUid") var entityUid: String? = null,
    @SerialName("Facility_Id") var facilityId: String? = null,
    @SerialName("FeatureId") var featureId: Int? = null,
    @SerialName("FeatureType") var featureType: String? = null,
    @SerialName("FeatureUid") var featureUid: String? = null,
    @SerialName("IsBlank") var isBlank: Boolean? = null,
    @SerialName("LegacyId") var legacyId: String? = null,
    @SerialName("Level_Id") var levelId: String? = null,
    @SerialName("Location") var location: String? = null,
    @SerialName("ObjectId") var objectId: Int? = null,
    @SerialName("TileNo") var tileNo: String? = null,
    @SerialName("WarrantyDate") var warrantyDate: String? = null,
    @SerialName("WorkCompleted") var workCompleted: Boolean? = null,
    @SerialName("WorkOrderId") var workOrderId: String? = null,
    @SerialName("WorkOrderSid") var workOrderSid: Long? = null,
    @SerialName("X") var x: Double? = null,
    @SerialName("Y") var y: Double? = null,
    @SerialName("Z") var z: Double? = null
)
