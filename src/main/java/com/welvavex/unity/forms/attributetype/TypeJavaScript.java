/*
 * Stores script text as a string field and keeps it out of CSV export.
 */
package com.welvavex.unity.forms.attributetype;

import com.welvavex.unity.model.forms.AttributeDefinition;

public class TypeJavaScript extends TypeString {

	/**
	 * UID
	 */
	private static final long serialVersionUID = -2247195415012392297L;

	@Override
	public boolean isCSVExportable(AttributeDefinition attributeDefinition) {
		return false;
	}
}
