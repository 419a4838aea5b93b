/*
 * Models a serialized reply whose "Value" key carries a list of SavedQuery objects.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.query.SavedQuery
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When "Value" is absent, the null default lets decoding succeed.
 */
@Serializable
internal data class SavedQueryListResponse(
    @SerialName("Value")
    val value: List<SavedQuery>? = null,
) : CityworksResponse()
