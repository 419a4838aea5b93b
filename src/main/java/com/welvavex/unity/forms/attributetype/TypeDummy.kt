/*
 * Accepts every value and keeps values as plain strings, whether they come from JSON or from
 * string form.
 */
package com.welvavex.unity.forms.attributetype

import com.fasterxml.jackson.databind.JsonNode
import com.welvavex.unity.model.forms.AttributeDefinition

import java.io.Serializable

class TypeDummy : BaseAbstractType() {
	override fun valid(value: Serializable?): Boolean {
		return true
	}

	override fun getValue(attributeDefinition: AttributeDefinition, jsonValue: JsonNode): Serializable {
		return when {
			jsonValue.isTextual -> jsonValue.textValue()
			// Numbers are stored as their toString text, while booleans, nulls, arrays and objects
			// give BaseAbstractType.FAIL.
			jsonValue.isNumber -> jsonValue.numberValue().toString()
			else -> BaseAbstractType.FAIL
		}
	}

	override fun _fromStringJsonField(attributeDefinition: AttributeDefinition, strVal: String): Serializable {
		return strVal
	}
}
