/*
 * Renders any attribute field as two plain labels in both read-only and editable modes, with no
 * input control. Each method reads the alias name, column name and value from the optional
 * CustomFieldData and puts fixed text in place of any null link in that chain. It stacks a title
 * label "alias (column)" above a value label tagged with the mode. Nothing is shared between
 * calls: each call builds fresh nodes.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.VBox

@Deprecated("")
class FxTypeViewDummy : FxTypeView<TypeDummy>(TypeDummy()) {

    override fun createReadonlyView(
        customFieldData: CustomFieldData?,
        featureDetail: FeatureDetail?
    ): Node {
        val box = VBox()
        // A null customFieldData, attributeDefinition or aliasName all fall through to the fixed
        // text; e.g. alias "Diameter" with column "DIAM" gives the title "Diameter (DIAM)".
        val aliasName = customFieldData?.attributeDefinition?.aliasName ?: "NO TITLE"
        val columnName = customFieldData?.attributeDefinition?.columnName ?: "NO KEY"

        // The value is interpolated through its string form, so a value of any type shows as text.
        val value = customFieldData?.value ?: "NO VALUE"

        box.children.addAll(
            Label().apply {
                text = "$aliasName ($columnName)"
                // Theme.of is given a new BuildContext on every label, and textTheme!! throws if
                // the theme has no text theme.
                textColor = Theme.of(BuildContext()).textTheme!!.subhead.color
                alignment = Alignment.centerLeft
                // Double.MAX_VALUE lets the label stretch to the VBox's full width, so centerLeft
                // keeps the text at the left edge.
                maxWidth = Double.MAX_VALUE
                styleClass.add("title")
            },
            Label().apply {
                // This suffix is the only difference between the read-only and editable output for
                // the same field.
                text = "$value (Readonly - FxTypeViewDummy)"
                textColor = Theme.of(BuildContext()).textTheme!!.subhead.color
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                styleClass.add("title")
            }
        )

        return box
    }

    /**
     * geometryType, featureDetail and create are ignored, so the result depends only on
     * customFieldData.
     */
    override fun createEditableView(
        customFieldData: CustomFieldData?,
        geometryType: Geometry.Type?,
        featureDetail: FeatureDetail?,
        create: Boolean
    ): Node {
        val box = VBox()
        val aliasName = customFieldData?.attributeDefinition?.aliasName ?: "NO TITLE"
        val columnName = customFieldData?.attributeDefinition?.columnName ?: "NO KEY"

        val value = customFieldData?.value ?: "NO VALUE"

        box.children.addAll(
            Label().apply {
                text = "$aliasName ($columnName)"
                textColor = Theme.of(BuildContext()).textTheme!!.subhead.color
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                styleClass.add("title")
            },
            Label().apply {
                text = "$value (Edit - FxTypeViewDummy)"
                textColor = Theme.of(BuildContext()).textTheme!!.subhead.color
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                styleClass.add("title")
            }
        )

        return box
    }
}
