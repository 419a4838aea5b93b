/*
 * Gives a double-based field type placeholder views: both modes stack a heading label and a value
 * label in a VBox. The heading reads "alias (column)", and the value label appends "(Readonly
 * ...)" or "(Edit ...)" to whatever value the field holds. Null data, definition, alias, column
 * name or value each fall back independently to a fixed "NO ..." string, so building the view does
 * not fail on missing data. Nothing here parses or checks the value as a number.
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

class FxTypeViewVerticalAccuracy : FxTypeViewDouble() {
	override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
		return VBox().apply {
			val attributeDefinition = customFieldData?.attributeDefinition
			val title = attributeDefinition?.aliasName ?: "NO TITLE"
			val key = attributeDefinition?.columnName ?: "NO KEY"
			// The value is not formatted, so a stored 1.5 shows as "1.5 (Readonly -
			// FxTypeViewVerticalAccuracy)".
			val value = customFieldData?.value ?: "NO VALUE"

			children.addAll(
				Label().apply {
					text = "$title ($key)"
					// A theme without a text theme makes this !! throw, which fails the whole view
					// build.
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				},
				Label().apply {
					text = "$value (Readonly - FxTypeViewVerticalAccuracy)"
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				}
			)
		}
	}

	/**
	 * geometryType, featureDetail and create are not read, and the result is still only labels.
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
			// With null customFieldData every fallback applies, giving "NO TITLE (NO KEY)" over
			// "NO VALUE (Edit - FxTypeViewVerticalAccuracy)".
			val value = customFieldData?.value ?: "NO VALUE"

			children.addAll(
				Label().apply {
					text = "$title ($key)"
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					// The title style class is also set on the value label, so both labels share
					// the same CSS rules.
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				},
				Label().apply {
					text = "$value (Edit - FxTypeViewVerticalAccuracy)"
					setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
					alignment = Alignment.centerLeft
					maxWidth = Double.MAX_VALUE
					styleClass.add("title")
				}
			)
		}
	}
}
