package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Category custom fields
 */
@Serializable
open class CategoryCustField(
    @SerialName("CategoryId")
    var categoryId: Int? = null,
    @SerialName("CodeDescList")
    var codeDescList: List<CodeDesc>? = null,
    @SerialName("CodeType")
    var codeType: String? = null,
    @SerialName("CustFieldId")
    var custFieldId: Int? = null,
    @SerialName("CustFieldName")
    var custFieldName: String? = null,
    @SerialName("CustFieldType")
    var custFieldType: FieldDataType? = null,
    @SerialName("CustFieldValue")
    var custFieldValue: String? = null,
    @SerialName("DefaultValue")
    var defaultValue: String? = null,
    @SerialName("ForceSortByCode")
    var forceSortByCode: Boolean? = null,
    @SerialName("IsRequired")
    var isRequired: Boolean? = null,
    @SerialName("IsVisible")
    var isVisible: Boolean? = null,
    @SerialName("LinkFieldName")
    var linkFieldName: String? = null,
    @SerialName("MaxValue")
    var maxValue: Double? = null,
    @SerialName("MinValue")
    var minValue: Double? = null,
    @SerialName("SequenceId")
    var sequenceId: Int? = null,
    @SerialName("UseCodeDesc")
    var useCodeDesc: String? = null,
    @SerialName("UseCodeForDisplay")
    var useCodeForDisplay: Boolean? = null,
)
