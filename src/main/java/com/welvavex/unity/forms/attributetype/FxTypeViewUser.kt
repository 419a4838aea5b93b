/*
 * Builds placeholder JavaFX views for a field handled through TypeUser: read-only and editable
 * modes each return a VBox with two labels. The first label shows the field's alias name and
 * column name, and the second shows the raw value tagged with the mode and class name. Missing
 * field data, definition or value falls back to fixed "NO ..." texts, and neither view holds an
 * input control or writes a value back.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.VBox

class FxTypeViewUser : FxTypeViewInteger<TypeUser>(TypeUser()) {
	override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
		return VBox().apply {
			val attributeDefinition = customFieldData?.attributeDefinition
			// Each fallback applies on its own: a definition with alias "Owner" and a null column
			// name gives the title "Owner (NO KEY)".
			val title = attributeDefinition?.aliasName ?: "NO TITLE"
			val key = attributeDefinition?.columnName ?: "NO KEY"
			// The string template renders any non-null value through its toString.
			val value = customFieldData?.value ?: "NO VALUE"

			children.addAll(
				Label().apply {
					text = "$title ($key)"
					// The !! throws a NullPointerException when the theme has no text theme, and
					// each label builds its own BuildContext for the lookup.
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					// An unbounded maxWidth lets the label stretch to the VBox width, so
					// centerLeft keeps the text at the left edge.
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				},
				Label().apply {
					text = "$value (Readonly - FxTypeViewUser)"
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				}
			)
		}
	}

	/**
	 * Of the parameters, only customFieldData is read, so this view differs from the read-only one
	 * only by the "Edit" tag.
	 */
	override fun createEditableView(
		customFieldData: CustomFieldData?,
		geometryType: Geometry.Type?,
		featureDetail: FeatureDetail?,
		create: Boolean
	): Node {
		return VBox().apply {
			val attributeDefinition = customFieldData?.attributeDefinition
			val title = attributeDefinition?.aliasName ?: "NO TITLE"
			val key = attributeDefinition?.columnName ?: "NO KEY"
			val value = customFieldData?.value ?: "NO VALUE"

			children.addAll(
				Label().apply {
					text = "$title ($key)"
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				},
				Label().apply {
					text = "$value (Edit - FxTypeViewUser)"
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				}
			)
		}
	}
}
