/*
 * Builds the read-only and editable form cells for integer attributes. The read-only cell shows
 * the stored value as a copyable label. The editable cell is a text field with two listeners: the
 * text listener rolls back any edit that breaks the integer pattern or the length cap, and the
 * focus listener parses the text and writes it into the field data only when focus leaves.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXTextField
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.createCopyableLabel
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport
import java.io.Serializable
import javafx.beans.value.ObservableValue
import javafx.scene.Node

open class FxTypeViewInteger<T : TypeInteger> : FxTypeView<TypeInteger> {

    /**
     * Concrete TypeInteger subclass that the no-argument constructor hands to the base view.
     */
    private class FxTypeInteger : TypeInteger()

    constructor() : super(FxTypeInteger())

    constructor(type: T) : super(type)

    override fun canSetViewValue(): Boolean {
        return true
    }

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        // A missing field data object or a missing value shows as an empty label.
        val value = customFieldData?.value?.toString() ?: ""
        return FormCellUtils.makeFormCellWithContentNode(customFieldData, createCopyableLabel(value).apply {
            maxWidth = Double.MAX_VALUE
            styleClass.add("form-cell-value")
            padding = EdgeInsets.only(8.0)
        }, true, featureDetail = featureDetail)
    }
    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {
        val textfield = JFXTextField()
        val maxLength = 20
        val value: Serializable = customFieldData?.value ?: ""
        textfield.text = value.toString()
        textfield.maxWidth = Double.MAX_VALUE
        textfield.styleClass.add("form-cell-value")
        textfield.addOnScreenKeyboardSupport(false)
        // Reject any edit that is not an integer (or an empty / lone "-" intermediate state) or is too long
        textfield.textProperty().addListener { _: ObservableValue<out String>, oldValue: String, newValue: String ->
            val regex = "^(-?[1-9]+\\d*)\$|^0\$|\$|-".toRegex()
            // matches() tests the whole text, so only four shapes pass: a nonzero-led integer with
            // an optional minus, a lone 0, the empty string, or a lone minus. For example, typing
            // a after 12 reverts the field to 12, and 007 and -0 are refused.
            if (!regex.matches(newValue) || newValue.length > maxLength) {
                textfield.text = oldValue
            }
        }
        // Commit the parsed value once the field loses focus
        textfield.focusedProperty().addListener { observableValue, oldFocusedValue, newFocusedValue ->
            if(!newFocusedValue) {
                // Runs on every blur, even when the filter has left the empty or lone-minus text.
                // With null field data nothing is stored.
                customFieldData?.value = (baseAbstractType as TypeInteger).getIntegerFromString(textfield.text)
            }
        }
        return FormCellUtils.makeFormCellWithContentNode(customFieldData, textfield, false, create, featureDetail)
    }
}
