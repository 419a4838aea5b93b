/*
 * Altitude field view that replaces both the read-only and the editable node with a VBox of two
 * labels: a title that reads "alias (column)" and the raw value tagged with the mode and the class
 * name. Both paths share the same styling and the same placeholders for a missing alias, column
 * name or value, and neither creates an input control.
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

class FxTypeViewAltitude() : FxTypeViewDouble() {
    override fun createReadonlyView(
            customFieldData: CustomFieldData?,
            featureDetail: FeatureDetail?
    ): Node {
        val vbox = VBox()

        // A null customFieldData produces all three placeholders, giving "NO TITLE (NO KEY)" and
        // "NO VALUE (Readonly - FxTypeViewAltitude)".
        val fieldAlias = customFieldData?.attributeDefinition?.aliasName ?: "NO TITLE"
        val fieldKey = customFieldData?.attributeDefinition?.columnName ?: "NO KEY"
        val fieldValue = customFieldData?.value ?: "NO VALUE"

        vbox.children.addAll(
                Label().apply {
                    text = "$fieldAlias ($fieldKey)"
                    // The theme is looked up through a new BuildContext for each label, and the !!
                    // throws if that theme has no text theme.
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE
                    styleClass += "title"
                },
                Label().apply {
                    text = "${fieldValue} (Readonly - FxTypeViewAltitude)"
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE
                    styleClass += "title"
                })

        return vbox
    }

    /**
     * Builds the same layout as the read-only view, and only the mode tag in the value label
     * differs, so the value cannot be edited from this node.
     */
    override fun createEditableView(
            customFieldData: CustomFieldData?,
            geometryType: Geometry.Type?,
            featureDetail: FeatureDetail?,
            create: Boolean
    ): Node {
        val vbox = VBox()

        val fieldAlias = customFieldData?.attributeDefinition?.aliasName ?: "NO TITLE"
        val fieldKey = customFieldData?.attributeDefinition?.columnName ?: "NO KEY"
        val fieldValue = customFieldData?.value ?: "NO VALUE"

        vbox.children.addAll(
                Label().apply {
                    text = "$fieldAlias ($fieldKey)"
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE
                    styleClass += "title"
                },
                Label().apply {
                    text = "${fieldValue} (Edit - FxTypeViewAltitude)"
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE
                    styleClass += "title"
                })

        return vbox
    }
}
