/*
 * Decodes a Cityworks response whose "Value" field maps string keys to lists of work order custom
 * fields.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.workorder.WOCustField
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The null default lets a payload without a "Value" key still decode.
 */
@Serializable
data class WorkOrderCustomFieldResponse(@SerialName("Value")val value:Map<String,List<WOCustField>>? = null):CityworksResponse()
