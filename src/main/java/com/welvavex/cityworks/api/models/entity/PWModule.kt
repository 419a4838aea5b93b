/*
 * Maps a module code and display name to the JSON keys Module and ModuleName, both defaulting to
 * null.
 */
package com.welvavex.cityworks.api.models.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PWModule(
    @SerialName("Module")
    var module: String? = null,
    @SerialName("ModuleName")
    var moduleName: String? = null
)
