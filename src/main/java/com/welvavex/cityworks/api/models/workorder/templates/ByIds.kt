package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Body of WorkOrderTemplate/ByIds: the template ids to fetch. Callers name them either templateIds
 * or woTemplateIds; both are sent as WOTemplateIds. EncodeDefault keeps ids given as templateIds,
 * which are woTemplateIds' default, from being left out.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ByIds(
    @Transient val templateIds: List<String>? = null,
    @EncodeDefault @SerialName("WOTemplateIds") var woTemplateIds: List<String>? = templateIds
)
