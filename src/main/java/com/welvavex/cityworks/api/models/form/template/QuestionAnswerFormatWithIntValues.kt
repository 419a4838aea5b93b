/*
 * Pairs each answer format with an Int; default enum serialization writes the constant name, such
 * as DATE, not value.
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.Serializable

@Serializable
enum class QuestionAnswerFormatWithIntValues(val value: Int) {
    THISTEXT(0),
    DATE(1),
    YES(2),
    NO(3),
    UNKNOWN(4),
    FREETEXT(5),
    CHECKED(6),
    UNCHECK(7),
    CODEDESC(8),
    DESCSCORE(9),
    CALCULATED(10),
    NUMERIC(11);
}
