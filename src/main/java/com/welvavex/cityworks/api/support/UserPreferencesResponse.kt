/*
 * Holds a reply whose JSON key Value carries a UserPreferences object; value stays null when that
 * key is missing.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.UserPreferences
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserPreferencesResponse (
    @SerialName("Value") val value: UserPreferences? = null
) : CityworksResponse()
