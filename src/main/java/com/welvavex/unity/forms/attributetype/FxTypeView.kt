/*
 * Base JavaFX view for one form attribute type: it builds read-only and editable nodes for a
 * field, pushes a new value into a field already on screen, colours the field's RAG panel from the
 * form summary, and defers focusing a field. The cell-item entry points store the cell item, take
 * the feature detail from the cell's FormManager and pass it to overloads that subclasses
 * override; by default those overloads return an empty VBox. setViewValue relies on
 * getContentNode, which expects either an HBox whose second child is a BorderPane, or that
 * BorderPane itself, whose center is a BorderPane holding the value control as its first child.
 * Focus requests share FormCellUtils.lastFocusedCustomFieldAttributeId, so a queued request runs
 * only while it is still the latest one.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXTextField
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.FormManager
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.HyperLinkUtils
import com.welvavex.unity.json.formsummary.AttributeValue
import com.welvavex.unity.model.forms.CategoryValue
import com.welvavex.unity.ui.forms.FormCellItem
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.TextFlow

abstract class FxTypeView<T : BaseAbstractType>(type: T) : BaseTypeView<T>(type) {

    /**
     * Stays null until one of the cell-item entry points runs, and afterwards holds the cell from
     * the most recent call.
     */
    var cellItem: FormCellItem? = null

    val formCellItem: FormCellItem?
        get() = cellItem

    /**
     * Creates the field view as a read only node.
     */
    open fun createReadonlyView(cellItem: FormCellItem): Node {
        this.cellItem = cellItem
        val customFieldData = cellItem.customFieldData
        // If the manager is not a FormManager, the feature detail passed on is null and the call
        // does not fail.
        val formManager = cellItem.manager as? FormManager
        return createReadonlyView(customFieldData, formManager?.featureDetail)
    }

    open fun createReadonlyView(
            customFieldData: CustomFieldData?,
            featureDetail: FeatureDetail?): Node {
        return VBox()
    }

    /**
     * Creates the field view as readable/editable node.
     */
    open fun createEditableView(cellItem: FormCellItem, create: Boolean): Node {
        this.cellItem = cellItem
        val manager = cellItem.manager as? FormManager
        val featureDetail: FeatureDetail? = manager?.featureDetail
        val customFieldData = cellItem.customFieldData
        // This is null when there is no feature detail or no feature info.
        val geomType = featureDetail?.featureInfo?.geometryType
        return createEditableView(customFieldData, geomType, featureDetail, create)
    }

    /**
     * The cell-item entry point does not call this overload, and the default ignores the change
     * callback.
     */
    open fun createEditableView(
            customFieldData: CustomFieldData?,
            geometryType: Geometry.Type?,
            featureDetail: FeatureDetail?,
            create: Boolean,
            onFieldValueChanged: (CustomFieldData) -> Unit
    ): Node {
        return VBox()
    }

    /**
     * createEditableView(cellItem, create) delegates here, so a subclass must override this
     * overload to change what that path renders.
     */
    open fun createEditableView(customFieldData: CustomFieldData?,
                                geometryType: Geometry.Type?,
                                featureDetail: FeatureDetail?,
                                create: Boolean): Node {
        return VBox()
    }

    /**
     * Set if the viewModel can update the field value of an existing field, for instance when specific change is triggered
     */
    open fun canSetViewValue(): Boolean {
        return false
    }

    /**
     * Get 3 different nodes when value is changed to update field data.
     * @return true if able to set the value
     */
    open fun setViewValue(node: Node, customFieldData: CustomFieldData?): Boolean {
        // A subclass must override canSetViewValue to return true; otherwise no node is touched
        // and the result is false.
        if (!canSetViewValue()) return false

        val contentNode = getContentNode(node) ?: run {
            LogUtils.i("setViewValue failed for field: ${customFieldData?.attributeDefinition}")
            return false
        }

        // Uses the type's display string, so the text compared and written matches what the view
        // renders.
        val newValue = baseAbstractType.getDisplayString(customFieldData?.attributeDefinition, customFieldData?.value)

        // TextField and TextArea both expose text through TextInputControl, so one reference
        // handles all three control types.
        val textInputControl = (contentNode as? JFXTextField) ?: contentNode as? TextField ?: contentNode as? TextArea

        if (textInputControl != null) {
            if (textInputControl.text != newValue) {
                textInputControl.text = newValue
            }
        } else {
            val textFlow = contentNode as? TextFlow
            if (textFlow != null) {
                // A text flow is compared through the value rebuilt from its children, and a blank
                // value clears the children instead of rendering them.
                if (HyperLinkUtils.valueFromTextFlow(textFlow) != newValue) {
                    if (newValue.isNullOrBlank()) {
                        textFlow.children.clear()
                    } else {
                        with(HyperLinkUtils) { textFlow.renderTextFlowValue(newValue) }
                    }
                }
            } else {
                // Any other node type is left as it is, and the method still returns true.
                val label = contentNode as? Label
                if (label != null) {
                    if (label.text != newValue) {
                        label.text = newValue
                    }
                }
            }
        }
        return true
    }

    open fun getContentNode(containerNode: Node): Node? {
        val cellParent = getCellParentBorderPane(containerNode)
        val centerNode = cellParent?.center
        val nodeBorderPane = centerNode as? BorderPane
        // An empty or non-BorderPane center gives null, and setViewValue then logs the attribute
        // and returns false.
        return if (nodeBorderPane != null && !nodeBorderPane.children.isNullOrEmpty())
            nodeBorderPane.children[0]
        else null
    }

    open fun getCellParentBorderPane(containerNode: Node): BorderPane? {
        val nodeHBox = containerNode as? HBox
        // For an HBox of [ragPanel, BorderPane] this returns the BorderPane; an HBox with one
        // child falls through to the final cast and yields null.
        if (nodeHBox != null && !nodeHBox.children.isNullOrEmpty() && nodeHBox.children.size > 1) {
            return nodeHBox.children[1] as? BorderPane
        }
        return containerNode as? BorderPane
    }

    open fun applyRag(featureDetail: FeatureDetail?, customFieldData: CustomFieldData?, node: Node) {
        if (featureDetail !is FormDetail) return  // only forms has RAG
        if (node !is HBox) return  // field rendering pane should be HBox

        // If there is no summary, the existing RAG style is left unchanged rather than cleared.
        val formSummary = featureDetail.summary ?: return

        // Retrieve the schema attribute value of this custom field data from form summary
        val attributeValue: AttributeValue? = formSummary.attributes[customFieldData?.attributeDefinition?.columnName]

        // The rag panel is always the first child node of the form field cell
        val ragPanel = node.children?.get(0)

        // For example, a "categoryValue" entry with colour "#FF0000" sets the style to
        // "-fx-background-color: #FF0000;", while a missing attribute, empty categories or a blank
        // colour clear it.
        if (attributeValue != null && attributeValue.categories?.isNotEmpty() == true) {
            val colorCategoryValue: CategoryValue? = attributeValue.categories["categoryValue"]
            if (colorCategoryValue == null || colorCategoryValue.colour.isNullOrEmpty()) {
                setRagColor(ragPanel, null)
                return
            }
            setRagColor(ragPanel, colorCategoryValue.colour)
        } else {
            setRagColor(ragPanel, null)
        }
    }

    private fun setRagColor(leftNode: Node?, colorCode: String?) {
        if (colorCode.isNullOrEmpty()) {
            // An empty inline style removes the colour set earlier, so stylesheet rules apply
            // again.
            leftNode?.setStyle("")
        } else {
            leftNode?.setStyle("-fx-background-color: $colorCode;")
        }
    }

    /**
     * Records this field as the latest focus target and, on a later FX pass, focuses the parent
     * container and binds the receiver's visibility.
     */
    fun Node.requestFocusForParent(customFieldData: CustomFieldData?, parentContainerNode: Node) {
        if (customFieldData == null) return

        FormCellUtils.lastFocusedCustomFieldAttributeId = customFieldData.attributeDefinition.id.toLong()

        // Deferring lets a later call for another field replace this one before it runs.
        Platform.runLater {
            // Leave focus and the node untouched once another field has been focused since
            if(customFieldData.attributeDefinition.id.toLong() != FormCellUtils.lastFocusedCustomFieldAttributeId) {
                return@runLater
            }

            if (customFieldData.attributeDefinition.isEditable) {
                parentContainerNode.requestFocus()

                val attributeIsEditable : SimpleBooleanProperty = SimpleBooleanProperty(customFieldData.attributeDefinition.isEditable)
                // Binds visibility to a fixed property that is true inside this branch; while it
                // is bound, setting visibility directly on the node throws.
                visibleProperty().bind(attributeIsEditable)
            }
        }
    }
}
