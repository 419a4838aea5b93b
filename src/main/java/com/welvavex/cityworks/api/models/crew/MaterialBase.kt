package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Base Material entity
 * Contains material and inventory information
 */
@Serializable
data class MaterialBase(
    @SerialName("AuditInterval")
    val auditInterval: String? = null,
    
    @SerialName("BinImagePath")
    val binImagePath: String? = null,
    
    @SerialName("BinLocation")
    val binLocation: String? = null,
    
    @SerialName("CatClass")
    val catClass: AbcCatClass? = null,
    
    @SerialName("Category")
    val category: String? = null,
    
    @SerialName("CostType")
    val costType: MaterialCostType? = null,
    
    @SerialName("CUCategory")
    val cuCategory: String? = null,
    
    @SerialName("Custom1")
    val custom1: Double? = null,
    
    @SerialName("Custom2")
    val custom2: Double? = null,
    
    @SerialName("Custom3")
    val custom3: String? = null,
    
    @SerialName("Custom4")
    val custom4: String? = null,
    
    @SerialName("Custom5")
    val custom5: String? = null,
    
    @SerialName("DefaultImgPath")
    val defaultImgPath: String? = null,
    
    @SerialName("Description")
    val description: String? = null,
    
    @SerialName("Detail")
    val detail: String? = null,
    
    @SerialName("ExpirationDate")
    val expirationDate: String? = null,
    
    @SerialName("GdbSubtype")
    val gdbSubtype: String? = null,
    
    @SerialName("GdbTableName")
    val gdbTableName: String? = null,
    
    @SerialName("IsAssembly")
    val isAssembly: Boolean? = null,
    
    @SerialName("IsSerialized")
    val isSerialized: Boolean? = null,
    
    @SerialName("JustificationRequired")
    val justificationRequired: Boolean? = null,
    
    @SerialName("Manufacturer")
    val manufacturer: String? = null,
    
    @SerialName("MaterialSid")
    val materialSid: Int? = null,
    
    @SerialName("MaterialUid")
    val materialUid: String? = null,
    
    @SerialName("MinQuantity")
    val minQuantity: Int? = null,
    
    @SerialName("Model")
    val model: String? = null,
    
    @SerialName("PartNumber")
    val partNumber: String? = null,
    
    @SerialName("SecBinImagePath")
    val secBinImagePath: String? = null,
    
    @SerialName("SecBinLocation")
    val secBinLocation: String? = null,
    
    @SerialName("Splittable")
    val splittable: Boolean? = null,
    
    @SerialName("StockOnHand")
    val stockOnHand: Double? = null,
    
    @SerialName("Storeroom")
    val storeroom: String? = null,
    
    @SerialName("Supplier")
    val supplier: String? = null,
    
    @SerialName("UnitCost")
    val unitCost: Double? = null,
    
    @SerialName("UnitOfMeasure")
    val unitOfMeasure: String? = null,
    
    @SerialName("Viewable")
    val viewable: Boolean? = null
)
