/*
 * Holds a reply whose JSON key Value lists ViewDataUploadFilesResult items; a missing key leaves
 * value null, not an empty list.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.ViewDataUploadFilesResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ViewDataUploadFilesResultResponse (
    @SerialName("Value") val value: List<ViewDataUploadFilesResult>? = null
) : CityworksResponse()
