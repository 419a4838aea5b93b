/*
 * Shows a double-valued attribute as a form cell. The read-only view is a copyable label of the
 * raw value. The editable view is a text field that a regex and a 20-character limit filter as the
 * user types. It writes the parsed double back to customFieldData.value only when focus leaves the
 * field. setViewValue hands off to the base class only when the field's parsed text differs from
 * the stored value.
 */
package com.welvavex.unity.forms.attributetype

import com.jfoenix.controls.JFXTextField
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.createCopyableLabel
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport
import javafx.scene.Node

open class FxTypeViewDouble : FxTypeView<TypeDouble>(FxTypeDouble()) {
    /**
     * An empty private subclass of TypeDouble, used as the base type that parses and formats
     * values.
     */
    private class FxTypeDouble : TypeDouble()

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        /**
         * A null value shows as an empty label.
         */
        val label = createCopyableLabel(customFieldData?.value?.toString() ?: "").apply {
            maxWidth = Double.MAX_VALUE
            styleClass.add("form-cell-value")
            padding = EdgeInsets.only(8.0)
        }

        return FormCellUtils.makeFormCellWithContentNode(customFieldData, label, true, featureDetail = featureDetail)
    }

    override fun createEditableView(customFieldData: CustomFieldData?,
                                    geometryType: com.esri.core.geometry.Geometry.Type?,
                                    featureDetail: FeatureDetail?,
                                    create: Boolean): Node {

        val edit = JFXTextField()

        val displayStr = baseAbstractType.getDisplayString(
            customFieldData?.attributeDefinition,
            customFieldData?.value)
        edit.text = displayStr

        edit.maxWidth = Double.MAX_VALUE
        edit.styleClass.add("form-cell-value")

        // The limit counts every character, including a sign and a decimal point.
        var maxLength = 20

        edit.addOnScreenKeyboardSupport(false)

        // Reject input that is too long or cannot become a number while typing
        edit.textProperty().addListener { _, oldValue, newValue ->
            if (newValue.length <= maxLength &&
                newValue.matches("^[-+]?\\d+(\\.{0,1}(\\d+?))?\$|\$|-|^[-+]?\\d+(\\.)|\\.?|^\\.?\\d+".toRegex())) {

            } else {
                // Invalid text is reverted to the old text, which fires the listener again with
                // text that passed before. For example, typing "1.2." matches no alternative and
                // reverts to "1.2", while "12." and ".5" are kept as partial input.
                edit.text = oldValue
            }
        }

        edit.focusedProperty().addListener { _, _, newValue ->
            if (!newValue) {
                // A lone ".", "-" or "+" is partial input, so the stored value is left as it was.
                if (edit.text != "." && edit.text != "-" && edit.text != "+") {
                    customFieldData?.value = baseAbstractType.getDoubleFromString(edit.text)
                }
            }
        }

        return FormCellUtils.makeFormCellWithContentNode(customFieldData, edit, false, create, featureDetail)
    }

    override fun canSetViewValue() : Boolean {
        return true
    }

    override fun setViewValue(node: Node, customFieldData: CustomFieldData?): Boolean {

        var canSetValue = false
        // If the content node is not a JFXTextField, the method returns false.
        val textField = getContentNode(node) as? JFXTextField?

        if (textField != null) {
            // The !! throws if customFieldData is null. If the stored value is 3.5 and the text is
            // "3.5", they are equal, so the method returns true without a base update.
            canSetValue = if (customFieldData!!.value != baseAbstractType.getDoubleFromString(textField.text)) {
                super.setViewValue(node, customFieldData)
            } else {
                true
            }
        }

        return canSetValue
    }
}
