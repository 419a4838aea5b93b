/*
 * Displays a coded-value attribute, either as a copyable label or as a clickable cell that opens a
 * CodedValueDialog. Both views turn the stored value into text through the type object, falling
 * back to NO VALUE when no display string exists. The finished cell is passed to applyRag. In the
 * editable view, the dialog edits customFieldData directly. Afterwards the label text is rebuilt
 * from the field, and a non-null result is reported to the caller's change callback.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.common.Platform
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.R
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.createCopyableLabel
import com.welvavex.unity.ui.codedvalue.CodedValueDialog
import javafx.application.Platform.runLater
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane

class FxTypeViewCodedValue : FxTypeViewString<TypeCodedValue>(FxTypeCodedValue()) {

    // Path of the @3x image in the bundled asset catalog
    fun String.url(): String = "Images/General.xcassets/" + this + ".imageset/" + this + "@3x.png"

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        // A null value shows blank here, unlike the editable view's prompt; a non-null value with
        // no display string shows NO VALUE.
        var displayValue = if (customFieldData?.value == null) {
            ""
        } else {
            baseAbstractType.getDisplayString(customFieldData.attributeDefinition, customFieldData.value)
                    ?: "NO VALUE"
        }
        return createCopyableLabel(displayValue).apply {
            maxWidth = Double.MAX_VALUE
            padding = EdgeInsets.only(8.0)
        }.let {
            FormCellUtils.makeFormCellWithContentNode(customFieldData, it, true, featureDetail = featureDetail)
        }.apply {
            // applyRag receives the whole form cell rather than the inner label.
            applyRag(featureDetail, customFieldData, this)
        }
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean, onFieldValueChanged: (CustomFieldData) -> Unit): Node {
        return BorderPane().apply {
            val displayValue: String
            displayValue = if (customFieldData?.value == null) {
                // An unset field shows the localized prompt, or NO VALUE if the string lookup
                // returns null.
                Platform.getInstance().getString(R.string.please_select) ?: "NO VALUE"
            } else {
                baseAbstractType.getDisplayString(customFieldData.attributeDefinition, customFieldData.value)
                        ?: "NO VALUE"
            }
            val label = Label().apply {
                text = displayValue
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                padding = EdgeInsets.only(8.0)
            }.also {
                left = it
            }

            right = ImageView(Image("dropdown_arrow".url())).apply {
                fitWidth = 18.0
                fitHeight = 18.0
                opacity = 0.7
                padding = EdgeInsets.only(0.0, 8.0, 8.0, 0.0)
            }

            styleClass.add("form-cell-value")
            // This is evaluated once, when the view is built; from here on customFieldData must be
            // non-null, because the !! throws otherwise.
            val multiSelect = customFieldData!!.attributeDefinition.isMultiSelect(create)
            setOnMouseClicked { event ->
                if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                    // Creating and showing the dialog is deferred to a later pass of the FX
                    // application thread instead of happening inside the click handler.
                    runLater {
                        // The first callback is empty; the trailing one rebuilds the label from
                        // whatever value the dialog left in customFieldData.
                        val codedValueDialog = CodedValueDialog(multiSelect, customFieldData, {

                        }) {
                            val newDisplayValue = if (customFieldData.value == null) {
                                Platform.getInstance().getString(R.string.please_select) ?: "NO VALUE"
                            } else {
                                // The change listener runs only when the new value is non-null;
                                // clearing the field to null just restores the prompt text.
                                if (customFieldData != null) onFieldValueChanged.invoke(customFieldData)
                                baseAbstractType.getDisplayString(customFieldData.attributeDefinition, customFieldData.value)
                                        ?: "NO VALUE"
                            }
                            label.text = newDisplayValue
                        }
                        codedValueDialog.show()
                    }
                }
            }

        }.let { FormCellUtils.makeFormCellWithContentNode(customFieldData, it,false, create, featureDetail) }.apply {
            applyRag(featureDetail, customFieldData, this)
        }
    }
    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {
        // Delegates to the full overload with a no-op change listener.
        return createEditableView(customFieldData, geometryType, featureDetail,create){}
    }

    override fun canSetViewValue() = false

    /**
     * A private concrete subclass whose instance is given to FxTypeViewString as this view's type
     * object.
     */
    private class FxTypeCodedValue : TypeCodedValue()
}
