/*
 * Holds one correction status record for JSON exchange, with kotlinx.serialization mapping each
 * PascalCase key to a Kotlin property.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so an object that lacks any of these keys still
 * decodes. The three date fields stay as raw strings, with no date parsing here.
 */
@Serializable
data class CaCorrStatusItemBase(
    @SerialName("CaCorrectionsId")
    var caCorrectionsId: Long? = null,
    @SerialName("CaCorrStatusId")
    var caCorrStatusId: Long? = null,
    @SerialName("CompletedBy")
    var completedBy: Long? = null,
    @SerialName("CorrDefaultStatus")
    var corrDefaultStatus: Boolean? = null,
    @SerialName("CorrStatusCode")
    var corrStatusCode: String? = null,
    @SerialName("CorrStatusDesc")
    var corrStatusDesc: String? = null,
    @SerialName("CorrStatusId")
    var corrStatusId: Long? = null,
    @SerialName("CreatedBy")
    var createdBy: Long? = null,
    @SerialName("DateCompleted")
    var dateCompleted: String? = null,
    @SerialName("DateCreated")
    var dateCreated: String? = null,
    @SerialName("DateModified")
    var dateModified: String? = null,
    @SerialName("ModifiedBy")
    var modifiedBy: Long? = null,
)
