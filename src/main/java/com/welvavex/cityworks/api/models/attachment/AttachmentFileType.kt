/*
 * Attachment kinds encode as the strings "0" and "1" rather than by constant name.
 */
package com.welvavex.cityworks.api.models.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentFileType {
    @SerialName("0")
    Attachment,

    @SerialName("1")
    Signature,
}
