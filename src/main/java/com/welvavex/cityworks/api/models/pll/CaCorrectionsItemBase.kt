/*
 * Holds one correction record as a kotlinx.serialization data class whose Kotlin properties map to
 * PascalCase JSON keys through @SerialName. Dates stay as unparsed strings, and flags are strings
 * rather than booleans.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaCorrectionsItemBase(
    @SerialName("CaCorrectionsId")
    var caCorrectionsId : Long? = null,
    @SerialName("CaObjectId")
    var caObjectId: Long? = null,
    @SerialName("CaTaskId")
    var caTaskId: Long? = null,
    @SerialName("CommentText")
    var commentText: String? = null,
    @SerialName("CompletedBy")
    var completedBy: Long? = null,
    @SerialName("CorrCode")
    var corrCode: String? = null,
    @SerialName("CorrDesc")
    var corrDesc: String? = null,
    @SerialName("CorrId")
    var corrId: Long? = null,
    @SerialName("CorrStatusCode")
    var corrStatusCode: String? = null,
    @SerialName("CorrStatusDesc")
    var corrStatusDesc: String? = null,
    @SerialName("CorrStatusGrpId")
    var corrStatusGrpId: Long? = null,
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
    @SerialName("RecheckCaCorrId")
    var recheckCaCorrId: Long? = null,
    @SerialName("RecheckFlag")
    var recheckFlag: String? = null,
    @SerialName("RecheckHistoryFlag")
    var recheckHistoryFlag: String? = null,

) {}
