/*
 * Kinds of inspection-template question, serialized under the string names "0", "1" and "2" rather
 * than their Kotlin names.
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InspQuestionType {
    @SerialName("0")
    Single,

    @SerialName("1")
    Multiple,

    @SerialName("2")
    Assets
}
