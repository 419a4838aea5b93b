/*
 * Carries an equipment cost's fields for kotlinx serialization, mapping each Kotlin property to
 * the PascalCase JSON key in its SerialName.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Open for subclassing; every property defaults to null, so absent JSON keys decode as null.
 */
@Serializable
open class EquipmentCostBase (
    @SerialName("EquipmentSids")
    var equipmentSids: List<Int>? = null,

    @SerialName("Hours")
    var hours: Double? = null,

    @SerialName("Units")
    var units: Double? = null,

    @SerialName("AcctNum")
    var acctNum: String? = null,

    @SerialName("StartDate")
    var startDate: String? = null,

    @SerialName("FinishDate")
    var finishDate: String? = null,

    @SerialName("EntityType")
    var entityType: String? = null,

    @SerialName("EntityUid")
    var entityUid: String? = null,
)
