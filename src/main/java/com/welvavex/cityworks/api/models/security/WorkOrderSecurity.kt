/*
 * Holds the rights a caller has on one work order, read from or written to JSON with
 * kotlinx.serialization. Each flag is a nullable Boolean tied to a PascalCase key by @SerialName.
 * The flags cover adding, updating, deleting and viewing parts of a work order such as equipment,
 * labor, material, line items and tasks, plus comments, closing, cancelling and cost visibility.
 * WorkOrderId as text and WorkOrderSid as a number link the flags to their work order.
 */
package com.welvavex.cityworks.api.models.security

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that leaves out a key still decodes and that
 * property stays null. Callers must treat null as unknown rather than as false, for example by
 * testing canView == true instead of using canView!!. Because the properties are var, a decoded
 * instance can be changed in place, and the generated equals and hashCode follow the current
 * values.
 */
@Serializable
data class WorkOrderSecurity (

    @SerialName("CanAddEquipment" )
    var canAddEquipment: Boolean?     = null,
    @SerialName("CanAddLabor" )
    var canAddLabor: Boolean?         = null,
    @SerialName("CanAddLineItems" )
    var canAddLineItems: Boolean?     = null,
    @SerialName("CanAddMaterial" )
    var canAddMaterial: Boolean?      = null,
    @SerialName("CanAddTasks" )
    var canAddTasks: Boolean?         = null,
    @SerialName("CanCancel" )
    var canCancel: Boolean?           = null,
    @SerialName("CanClose" )
    var canClose: Boolean?            = null,
    @SerialName("CanDelete" )
    var canDelete: Boolean?           = null,
    @SerialName("CanDeleteComment" )
    var canDeleteComment: Boolean?    = null,
    @SerialName("CanDeleteEquipment" )
    var canDeleteEquipment: Boolean?  = null,
    @SerialName("CanDeleteLabor" )
    var canDeleteLabor: Boolean?      = null,
    @SerialName("CanDeleteLineItems" )
    var canDeleteLineItems: Boolean?  = null,
    @SerialName("CanDeleteMaterial" )
    var canDeleteMaterial: Boolean?   = null,
    @SerialName("CanDeleteTasks" )
    var canDeleteTasks: Boolean?      = null,
    @SerialName("CanUpdate" )
    var canUpdate: Boolean?           = null,
    @SerialName("CanUpdateComment" )
    var canUpdateComment: Boolean?    = null,
    @SerialName("CanUpdateEquipment" )
    var canUpdateEquipment: Boolean?  = null,
    @SerialName("CanUpdateLabor" )
    var canUpdateLabor: Boolean?      = null,
    @SerialName("CanUpdateLineItems" )
    var canUpdateLineItems: Boolean?  = null,
    @SerialName("CanUpdateMaterial" )
    var canUpdateMaterial: Boolean?   = null,
    @SerialName("CanUpdateTasks" )
    var canUpdateTasks: Boolean?      = null,
    @SerialName("CanView" )
    var canView: Boolean?             = null,
    @SerialName("CanViewCosts" )
    var canViewCosts: Boolean?        = null,
    @SerialName("CanViewEquipment" )
    var canViewEquipment: Boolean?    = null,
    @SerialName("CanViewEquipmentCost" )
    var canViewEquipmentCost: Boolean? = null,
    @SerialName("CanViewLabor" )
    var canViewLabor: Boolean?        = null,
    @SerialName("CanViewLaborCost" )
    var canViewLaborCost: Boolean?    = null,
    @SerialName("CanViewLineItems" )
    var canViewLineItems: Boolean?    = null,
    @SerialName("CanViewMaterial" )
    var canViewMaterial: Boolean?     = null,
    @SerialName("CanViewMaterialCost" )
    var canViewMaterialCost: Boolean? = null,
    @SerialName("CanViewTasks" )
    var canViewTasks: Boolean?        = null,
    @SerialName("WorkOrderId" )
    var workOrderId: String?          = null,
    @SerialName("WorkOrderSid" )
    var workOrderSid: Long?           = null
)
