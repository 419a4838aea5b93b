/*
 * Displays geometry JSON that is stored as a string. Text that parses shows the geometry's own
 * display text, a non-null value that does not parse shows a localized incomplete-geometry
 * message, and null shows null.
 */
package com.welvavex.unity.forms.attributetype;

import com.welvavex.common.Platform;
import com.welvavex.unity.R;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;

public class TypeGeometry extends TypeString {
	@Override
	public String getDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
		final String strValue = (String)value;
		final MapGeometry mapGeometry = MapGeometry.parseJsonGeometry(strValue);
		if (mapGeometry != null)
			return mapGeometry.getDisplayText();
		else if (strValue != null)
			return Platform.getInstance().getString(R.string.geometry_incomplete);
		else
			return null;
	}
}
