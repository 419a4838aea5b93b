/*
 * Turns a list of CWFieldBase universal custom fields into form metadata.
 * createDisplayGroupAndAttributes makes one display group titled from a string resource and one
 * attribute definition per field, typed by getFieldType and linked to the group through its id.
 * validateAndSetNumFieldValue separately maps the sentinel number back to null.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.unity.R
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText
import java.util.Locale

object UniversalCustomFieldsConfig {
    /**
     * validateAndSetNumFieldValue compares against this exact value and reports a match as null.
     */
    private const val CITYWORKS_UNIVERSAL_NUM_FIELD_DEFAULT_VALUE: Double = -9999.0

    /**
     * Always returns a single-entry map, even for an empty list, where the group maps to an empty
     * list; every generated attribute is optional and editable. Sequence.getNextVal is called once
     * for the group and once per field.
     */
    fun createDisplayGroupAndAttributes(
        universalCustomFieldList: List<CWFieldBase>,
        formDefinitionId: Long,
        groupSortOrder: Int
    ): Map<AttributeDisplayGroupData, List<AttributeDefinition>> {
        val groupsNAttributes = mutableMapOf<AttributeDisplayGroupData, List<AttributeDefinition>>()
        val attributes = mutableListOf<AttributeDefinition>()
        // Its id is read below as displayGroupId for each attribute, so the group has to be built
        // before the loop.
        val universalFieldsDisplayGroup = AttributeDisplayGroupData(
                id = Sequence.getNextVal(),
                name = getText(R.string.universal_custom_fields),
                sortOrder = groupSortOrder,
                formDefinitionId = formDefinitionId
        )
        // sortOrder falls back to the list index when sequenceId is null. referenceDataTable is ""
        // for a null or empty codeType, otherwise e.g. "ABC" becomes "cw_ct_abc".
        universalCustomFieldList.forEachIndexed { index, customField ->
            attributes.add(
                    CityworksConfig.createAttributeDefinition(
                            id = Sequence.getNextVal(),
                            columnName = customField.fieldName?.lowercase() ?: "",
                            description = customField.fieldAlias ?: "",
                            sortOrder = customField.sequenceId ?: index,
                            aliasName = customField.fieldAlias ?: "",
                            defaultValue = customField.defaultValue,
                            referenceDataTable = if (customField.codeType.isNullOrEmpty()) "" else "cw_ct_${customField.codeType?.lowercase(Locale.ROOT)}",
                            parseValueRegex = customField.useCodeDesc?.let {
                                """
                                { "CodeType":"${it.name.lowercase(Locale.ROOT)}"}
                            """.trimIndent()
                            },
                            isMandatory = false,
                            isEditable = true,
                            isEditableInEditMode = true,
                            type = getFieldType(customField),
                            formDefinitionId = formDefinitionId,
                            displayGroupId = universalFieldsDisplayGroup.id
                    )
            )
        }
        groupsNAttributes[universalFieldsDisplayGroup] = attributes
        return groupsNAttributes
    }

    /**
     * Matches case-insensitively and tests NUM before DATE, so a name like due_num_date becomes
     * FieldTypeDouble, num1 also becomes double, and a null name falls to FieldTypeString.
     */
    private fun getFieldType(cwFieldBase: CWFieldBase): String {
        val name = cwFieldBase.fieldName ?: ""
        return when {
            name.contains("NUM", true) -> FieldType.FieldTypeDouble.name
            name.contains("DATE", true) -> FieldType.FieldTypeDate.name
            else -> FieldType.FieldTypeString.name
        }
    }

    /**
     * Passes any other value through unchanged: 12.5 stays 12.5, while null and -9999.0 both give
     * null.
     */
    fun validateAndSetNumFieldValue(numField: Double?): Double? {
        return when (numField) {
            null -> null
            CITYWORKS_UNIVERSAL_NUM_FIELD_DEFAULT_VALUE -> null
            else -> numField
        }
    }
}
