/*
 * Holds one inspection's id and its permission flags, mapped to and from JSON by
 * kotlinx.serialization under the capitalised keys given in each @SerialName.
 */
package com.welvavex.cityworks.api.models.security

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so JSON missing a key still decodes and an
 * absent flag stays null rather than false; with default Json settings, null values are not
 * written when encoding, and keys not declared here make decoding fail.
 */
@Serializable
data class InspectionSecurity (
    @SerialName("CanAddEquipment") var canAddEquipment: Boolean? = null,
    @SerialName("CanAddLabor") var canAddLabor: Boolean? = null,
    @SerialName("CanCancel") var canCancel: Boolean? = null,
    @SerialName("CanClose") var canClose: Boolean? = null,
    @SerialName("CanDelete") var canDelete: Boolean? = null,
    @SerialName("CanDeleteComment") var canDeleteComment: Boolean? = null,
    @SerialName("CanDeleteEquipment") var canDeleteEquipment: Boolean? = null,
    @SerialName("CanDeleteLabor") var canDeleteLabor: Boolean? = null,
    @SerialName("CanUpdate") var canUpdate: Boolean? = null,
    @SerialName("CanUpdateComment") var canUpdateComment: Boolean? = null,
    @SerialName("CanUpdateEquipment") var canUpdateEquipment: Boolean? = null,
    @SerialName("CanUpdateLabor") var canUpdateLabor: Boolean? = null,
    @SerialName("CanView") var canView: Boolean? = null,
    @SerialName("CanViewCosts") var canViewCosts: Boolean? = null,
    @SerialName("CanViewEquipment") var canViewEquipment: Boolean? = null,
    @SerialName("CanViewEquipmentCost") var canViewEquipmentCost: Boolean? = null,
    @SerialName("CanViewLabor") var canViewLabor: Boolean? = null,
    @SerialName("CanViewLaborCost") var canViewLaborCost: Boolean? = null,
    @SerialName("InspectionId") var inspectionId: Int? = null
)
