/*
 * Lists the answer formats a form template question can take; kotlinx.serialization reads and
 * writes each one as the numeric string in its SerialName, so DATE becomes "1".
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuestionAnswerFormat {
    @SerialName("0")
    THISTEXT,

    @SerialName("1")
    DATE,

    @SerialName("2")
    YES,

    @SerialName("3")
    NO,

    @SerialName("4")
    UNKNOWN,

    @SerialName("5")
    FREETEXT,

    @SerialName("6")
    CHECKED,

    @SerialName("7")
    UNCHECK,

    @SerialName("8")
    CODEDESC,

    @SerialName("9")
    DESCSCORE,

    @SerialName("10")
    CALCULATED,

    @SerialName("11")
    NUMERIC;
}
