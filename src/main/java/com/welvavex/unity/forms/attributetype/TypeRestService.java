package com.welvavex.unity.forms.attributetype;

import com.welvavex.unity.model.forms.AttributeDefinition;

public class TypeRestService extends TypeString {

	/**
	 * UID
	 */
	private static final long serialVersionUID = -7301330961437803156L;
	
	/**
	 * Always single-line, regardless of the attribute definition.
	 */
	@Override
	protected boolean isSingleLine(AttributeDefinition attributeDefinition) {
		return true;
	}
}
