/*
 * Applies the spinner items marked as default to a custom field and reports whether a default
 * existed and whether setting it changed the field's value.
 */
package com.welvavex.unity.forms

class CustomFieldDataUtil {
    companion object {
        @JvmStatic
        fun setDefaultIfPresent(
                customFieldData: CustomFieldData,
                spinnerItems: List<CustomFieldSpinnerItem>,
                publish: Boolean
        ): Result {

            val defaultSpinnerItems = spinnerItems.filter { it.isDefaultValue }

            if (defaultSpinnerItems.isNotEmpty()) {
                // Multi-select fields receive every default value as a list. Single-select fields
                // receive only the first default, and that call does not pass publish.
                return if (customFieldData.multiSelect) {
                    val defaultValues = defaultSpinnerItems.map { it.value }
                    if (customFieldData.setValue(ArrayList(defaultValues), publish))
                        Result.DEFAULT_AND_VALUE_CHANGED
                    else
                        Result.DEFAULT_AND_VALUE_UNCHANGED
                } else {
                    if (customFieldData.setValue(defaultSpinnerItems.first().value))
                        Result.DEFAULT_AND_VALUE_CHANGED
                    else
                        Result.DEFAULT_AND_VALUE_UNCHANGED
                }
            }
            return Result.NO_DEFAULT
        }

        /**
         * Lets callers tell a missing default apart from a default that setValue reported as
         * leaving the value unchanged.
         */
        enum class Result {
            NO_DEFAULT,
            DEFAULT_AND_VALUE_CHANGED,
            DEFAULT_AND_VALUE_UNCHANGED,
        }
    }
}
