/*
 * Holds one equipment record for JSON encoding and decoding with kotlinx.serialization, binding
 * each capitalized JSON key to a camelCase property.
 */
package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so an object missing any of these keys still
 * decodes, leaving that property null; EquipmentRateType needs its own serializer for this to
 * compile.
 */
@Serializable
data class EquipmentBase (
    @SerialName("Category")          val category       : String? = null,
    @SerialName("DefaultImgPath")    val defaultImgPath : String? = null,
    @SerialName("Description")       val description    : String? = null,
    @SerialName("EquipmentSid")      val equipmentSid   : Int? = null,
    @SerialName("EquipmentUid")      val equipmentUid   : String? = null,
    @SerialName("ForCheckout")       val forCheckout    : String? = null,
    @SerialName("Manufacturer")      val manufacturer   : String? = null,
    @SerialName("Model")             val model          : String? = null,
    @SerialName("RateType")          val rateType       : EquipmentRateType? = null,
    @SerialName("UnitCost")          val unitCost       : Double? = null,
    @SerialName("Viewable")          val viewable       : Boolean? = null,
    @SerialName("WarranteeDate")     val warranteeDate  : String? = null

)
