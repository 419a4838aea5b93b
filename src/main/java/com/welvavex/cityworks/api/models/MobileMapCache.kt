/*
 * Holds one mobile map cache record, mapped by kotlinx.serialization from the PascalCase serial
 * names.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing key decodes as null instead of failing.
 */
@Serializable
data class MobileMapCache(
    @SerialName("DateModified")
    val dateModified: String? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("FileName")
    val fileName: String? = null,
    @SerialName("FileSize")
    val fileSize: Double? = null,
    @SerialName("MobileMapCacheId")
    val mobileMapCacheId: Int? = null,
)
