/*
 * Maps one violation record's JSON object onto nullable Kotlin properties, with each SerialName
 * giving the exact key used on the wire. Every property defaults to null, so a key missing from
 * the input decodes to null instead of failing.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Date fields stay raw strings with no parsing. The issuedBy key is spelled "Issuedby", so
 * renaming a property never changes its JSON key.
 */
@Serializable
open class CaViolationsItemBase(
    @SerialName("CaFeeId") var caFeeId: Long? = null,
    @SerialName("CaObjectId") var caObjectId: Long? = null,
    @SerialName("CaTaskId") var caTaskId: Long? = null,
    @SerialName("CaViolationId") var caViolationId: Long? = null,
    @SerialName("CompletedBy") var completedBy: Long? = null,
    @SerialName("CreatedBy") var createdBy: Long? = null,
    @SerialName("DateCompleted") var dateCompleted: String? = null,
    @SerialName("DateCreated") var dateCreated: String? = null,
    @SerialName("DateIssued") var dateIssued: String? = null,
    @SerialName("DateModified") var dateModified: String? = null,
    @SerialName("Issuedby") var issuedBy: Long? = null,
    @SerialName("ModifiedBy") var modifiedBy: Long? = null,
    @SerialName("RemedialText") var remedialText: String? = null,
    @SerialName("ViolationId") var violationId: Long? = null,
    @SerialName("ViolationText") var violationText: String? = null
)
