/*
 * Holds one task record as a kotlinx-serializable data class, mapping each camelCase property to
 * the PascalCase JSON key in its SerialName. Dates travel as unparsed strings, so any format
 * checks happen elsewhere.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except woTaskId defaults to null, so those keys may be absent when decoding. A
 * missing WOTaskId key makes decoding fail, because that property has no default.
 */
@Serializable
data class PostWorkorderTask (
    @SerialName("ActualFinishDate") var actualFinishDate: String? = null,
    @SerialName("ActualStartDate") var actualStartDate: String? = null,
    @SerialName("AssignedTo") var assignedTo: Int? = null,
    @SerialName("Comments") var comments: String? = null,
    @SerialName("Effort") var effort: Double? = null,
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("EntityUid") var entityUid: String? = null,
    @SerialName("PermitSid") var permitSid: Int? = null,
    @SerialName("ProceedOk") var proceedOk: Boolean? = null,
    @SerialName("ProjectedFinishDate") var projectedFinishDate: String? = null,
    @SerialName("ProjectedStartDate") var projectedStartDate: String? = null,
    @SerialName("Resequence") var resequence: Boolean? = null,
    @SerialName("Rework") var rework: Boolean? = null,
    @SerialName("SequenceId") var sequenceId: Int? = null,
    @SerialName("Shop") var shop: String? = null,
    @SerialName("Status") var status: String? = null,
    @SerialName("TaskCode") var taskCode: String? = null,
    @SerialName("WOTaskId") var woTaskId: Int,
)
