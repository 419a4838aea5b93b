/*
 * Holds a list of CaCorrectionsItemBase records decoded from the JSON key "Value", as a
 * CityworksResponse subtype.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.CaCorrectionsItemBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because value defaults to null, a payload without "Value" still decodes, leaving value null.
 */
@Serializable
data class CaCorrectionsItemBaseResponse (
	@SerialName("Value")
	val value: List<CaCorrectionsItemBase>? = null
) : CityworksResponse()
