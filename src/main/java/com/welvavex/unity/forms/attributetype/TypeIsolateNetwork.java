package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;

/** 
 * Helper class for 'Isolate Network' DomainItemType.<br/>
 * This class will never return a value for the attribute and will always return <code>null</code>
 * @hide
 */
public class TypeIsolateNetwork extends BaseAbstractType {
	
	@Override
	public boolean valid(Serializable value) {
		// Any value, including null, is accepted.
		return true;
	}

	@Override
	protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
		// JSON is never converted, so this type never carries a value read from JSON.
		return null;
	}

	@Override
	protected Serializable _fromStringJsonField(final AttributeDefinition attributeDefinition, final String strVal) {
		return null;
	}
}
