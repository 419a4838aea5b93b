package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A class that represents the data for a given preference.
 */
@Serializable
open class Preference
    (
    @SerialName("Category")
    var category: String? = null,
    @SerialName("DefaultValue")
    var defaultValue: String? = null,
    @SerialName("Element")
    var element: String? = null,
)
