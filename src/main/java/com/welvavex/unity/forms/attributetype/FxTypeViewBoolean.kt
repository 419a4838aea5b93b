/*
 * Renders a boolean attribute as a form cell: a text label when read-only, or a pair of radio
 * buttons sharing one toggle group when editable. Both paths hand their content node to
 * FormCellUtils.makeFormCellWithContentNode, passing true for the read-only cell and false plus
 * the create flag for the editable one. Editing writes true or false straight into the shared
 * CustomFieldData, so no separate save step is involved here.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXRadioButton
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.textId
import com.welvavex.unity.R
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ToggleGroup
import javafx.scene.input.MouseButton
import javafx.scene.layout.VBox

class FxTypeViewBoolean : FxTypeView<TypeBoolean>(TypeBoolean()) {

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        return Label().apply {
            // When customFieldData is null, both arguments become null, and turning them into text
            // is left to the type object.
            text = baseAbstractType.getDisplayString(customFieldData?.attributeDefinition, customFieldData?.value)
            alignment = Alignment.centerLeft
            maxWidth = Double.MAX_VALUE
            styleClass.add("form-cell-value")
            padding = EdgeInsets.only(8.0)
        }.let { FormCellUtils.makeFormCellWithContentNode(customFieldData, it, true, featureDetail = featureDetail) }
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {

        return VBox().apply {
            val typeViewBooleanContainer = this
            maxWidth = Double.MAX_VALUE
            // A fresh group per editable view keeps the two buttons mutually exclusive without
            // affecting other cells.
            val toggleGroup = ToggleGroup()
            children += JFXRadioButton().apply {
                textId = R.string.feature_boolean_label_true
                this.toggleGroup = toggleGroup
                // Selected only when the value is the Boolean true; a null or non-Boolean value
                // leaves it unselected.
                isSelected = customFieldData?.value as? Boolean ?: false
                prefHeight = 35.0
                selectedColor = Colors.blue[500].fx
                setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        customFieldData?.value = true
                    }
                    // Focus is requested on every click, including those that did not change the
                    // value.
                    this.requestFocusForParent(customFieldData, typeViewBooleanContainer)
                }
            }
            children += JFXRadioButton().apply {
                textId = R.string.feature_boolean_label_false
                this.toggleGroup = toggleGroup
                // Defaulting to true before negating means only the Boolean false selects this
                // button, so an unset field shows neither option chosen.
                isSelected = !(customFieldData?.value as? Boolean ?: true)
                prefHeight = 35.0
                selectedColor = Colors.blue[500].fx
                setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        customFieldData?.value = false
                    }
                    this.requestFocusForParent(customFieldData, typeViewBooleanContainer)
                }
            }
        }.let { FormCellUtils.makeFormCellWithContentNode(customFieldData, it, false, create, featureDetail) }
    }
}
