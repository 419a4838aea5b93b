/*
 * Holds one inspection template as a kotlinx.serialization data model, with each property mapped
 * by @SerialName to its PascalCase JSON key. Every property is nullable and defaults to null, so a
 * payload that lacks any of these keys still decodes, and callers must check each value for null
 * before use. The Cycle fields use enum types from the work order templates package and are read
 * together, as are Duration with DurationUnit.
 */
package com.welvavex.cityworks.api.models

import com.welvavex.cityworks.api.models.workorder.templates.RepeatFromDate
import com.welvavex.cityworks.api.models.workorder.templates.RepeatIntervalUnit
import com.welvavex.cityworks.api.models.workorder.templates.RepeatType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer decodes by key name, so key order in the JSON does not matter. Unless
 * the Json instance enables encodeDefaults, properties still at their null default are left out
 * when encoding.
 */
@Serializable
data class InspTemplateBase(
    @SerialName("AllowSignature") val allowSignature: Boolean? = null,
    @SerialName("CalculateConditionScore") val calculateConditionScore: Boolean? = null,
    @SerialName("Comments") val comments: String? = null,
    @SerialName("CycleFrom") val cycleFrom: RepeatFromDate? = null,
    @SerialName("CycleIncludeWeekends") val cycleIncludeWeekends: Boolean? = null,
    @SerialName("CycleIntervalNum") val cycleIntervalNum: Int? = null,
    @SerialName("CycleIntervalUnit") val cycleIntervalUnit: RepeatIntervalUnit? = null,
    @SerialName("CycleType") val cycleType: RepeatType? = null,
    @SerialName("DateModified") val dateModified: String? = null,
    @SerialName("Description") val description: String? = null,
    @SerialName("DomainId") val domainId: Int? = null,
    @SerialName("Duration") val duration: Int? = null,
    @SerialName("DurationUnit") val durationUnit: WorkDurationUnit? = null,
    @SerialName("Effort") val effort: Double? = null,
    @SerialName("InspTemplateId") val inspTemplateId: Int? = null,
    @SerialName("InspTemplateName") val inspTemplateName: String? = null,
    @SerialName("IsActive") val isActive: Boolean? = null,
    @SerialName("PrintTemplate") val printTemplate: String? = null,
    @SerialName("Priority") val priority: String? = null,
    @SerialName("QAModel") val qAModel: QASequenceModel? = null,
    @SerialName("RatingMethod")
    val ratingMethod: AssetRatingMethod? = null,
    @SerialName("RequireAssetOnClose") val requireAssetOnClose: Boolean? = null,
    @SerialName("SubmitToEmployeeSid") val submitToEmployeeSid: Int? = null,
    @SerialName("SubmitToName") val submitToName: String? = null,
    @SerialName("UpdateXY") val updateXY: Boolean? = null,
    @SerialName("WorkMonth") val workMonth: String? = null
)
