/*
 * Builds form cells for text attributes. The read-only cell renders the type's display string into
 * a TextFlow through HyperLinkUtils. The editable cell is either a single-line TextField or a
 * wrapping four-row TextArea, chosen by the type per attribute definition, and a TextFormatter
 * caps its length. Edited text is copied into the field data and reported through the callback
 * only when focus leaves the control.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.HyperLinkUtils
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport
import java.util.regex.Pattern
import javafx.scene.Node
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextFormatter
import javafx.scene.control.TextInputControl
import javafx.scene.text.TextFlow

open class FxTypeViewString<T : TypeString> : FxTypeView<TypeString> {
    constructor() : super(TypeString())

    constructor(typeString: T) : super(typeString)

    override fun canSetViewValue(): Boolean {
        return true
    }
    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        val textFlow = TextFlow()
        // getDisplayString may return null, and then the flow is left without children.
        var value = (baseAbstractType as TypeString).getDisplayString(customFieldData?.attributeDefinition, customFieldData?.value)
        if(value != null) {
            // with brings the HyperLinkUtils extension on TextFlow into scope.
            with(HyperLinkUtils) { textFlow.renderTextFlowValue(value) }
        } else {
            textFlow.children.clear()
        }
        return FormCellUtils.makeFormCellWithContentNode(customFieldData, textFlow, true, featureDetail = featureDetail)
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {
        // Delegates with a no-op callback, so both overloads share one implementation.
        return createEditableView(customFieldData, geometryType, featureDetail, create, { } )
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean, onFieldValueChanged: (customFieldData: CustomFieldData) -> Unit): Node {
        // Throws if the field data is null; after this line the compiler treats it as non-null.
        customFieldData!!
        // Limits the input to the attribute's configured length
        val dataRegex = Pattern.compile("(.|\n){0," + customFieldData.attributeDefinition.length + "}", Pattern.MULTILINE)
        val textFormatter = TextFormatter<String> {
            // The whole resulting text is tested, so an over-long paste is refused outright rather
            // than truncated. Returning null discards the change.
            if (dataRegex.matcher(it.controlNewText).matches()) {
                it
            } else {
                null
            }
        }
        val textField: TextInputControl
        val singleLine = (baseAbstractType as TypeString).isSingleLine(customFieldData.attributeDefinition)
        if (singleLine) {
            textField = TextField()
            textField.addOnScreenKeyboardSupport(false)
            textField.textFormatter = textFormatter
        } else {
            textField = TextArea()
            textField.isWrapText = true
            textField.prefRowCount = 4
            textField.addOnScreenKeyboardSupport(false)
            textField.textFormatter = textFormatter
        }
        textField.text = baseAbstractType.getDisplayString(customFieldData.attributeDefinition, customFieldData.value)
        textField.maxWidth = Double.MAX_VALUE
        textField.styleClass.add("form-cell-value")
        textField.focusedProperty().addListener { _, _, newFocusedProperty ->
            if(!newFocusedProperty) {
                customFieldData.value = textField.text
                // The callback fires on each focus loss, whether or not the text changed.
                onFieldValueChanged(customFieldData)
            }
        }
        return FormCellUtils.makeFormCellWithContentNode(customFieldData, textField, false, create, featureDetail)
    }
}
