/*
 * Defines a form attribute type that holds no value: every value is valid, parsing from JSON or
 * from strings yields null, scripts see the literal null and no database string is produced.
 */
package com.welvavex.unity.forms.attributetype

import com.fasterxml.jackson.databind.JsonNode
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.model.forms.AttributeDefinition

import java.io.Serializable

class TypeTelogAlarms : BaseAbstractType() {

    override fun valid(value: Serializable?): Boolean {
        return true
    }

    override fun getValue(attributeDefinition: AttributeDefinition?, jsonValue: JsonNode?): Serializable? {
        return null
    }

    protected override fun _fromStringJsonField(attributeDefinition: AttributeDefinition?, strVal: String?): Serializable? {
        return null
    }

    protected override fun _toJavascriptLiteral(customFieldData: CustomFieldData?): String? {
        return "null"
    }

    protected override fun _toDatabaseString(customFieldData: CustomFieldData?): String? {
        return null
    }
}
