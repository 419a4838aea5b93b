/*
 * Builds form rows that place a field's title above its content node, with a required marker,
 * error styling and an optional attachments control. makeFormCellWithContentNode returns an HBox
 * holding a 5-pixel spacer and a growing BorderPane. That pane holds the title on top, the content
 * in the center with any attachment box to its right, and an error label at the bottom when one is
 * shown. The shared lastFocusedCustomFieldAttributeId decides which built cell gets its camera
 * button shown.
 */
package com.welvavex.unity.forms.utils

import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.State
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.attributetype.BaseTypeView
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.customfieldattachments.CustomFieldAttachmentsBox
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

object FormCellUtils {
    /**
     * Compared with each cell's attribute id when it is built; it holds Long.MIN_VALUE until
     * assigned.
     */
    var lastFocusedCustomFieldAttributeId = Long.MIN_VALUE

    var viewAttachmentsAddedMap: MutableMap<Long, Boolean> = mutableMapOf()

    /**
     * Requires non-null fieldData because of the !!. For an alias "Depth" that is mandatory and
     * editable, the label is "Depth *"; when readonly, it is just "Depth".
     */
    fun makeFormCellLabel(fieldData: CustomFieldData?, readonly: Boolean): String =
            "${fieldData?.attributeDefinition?.aliasName}${
                if (fieldData!!.attributeDefinition.isMandatory && !readonly) " *" else ""}"

    /**
     * This puts the Label text above the contentNode.
     * create is passed on to the editability check.
     */
    fun makeFormCellWithContentNode(customFieldData: CustomFieldData?, contentNode: Node, readonly: Boolean, create : Boolean = false, featureDetail: FeatureDetail? = null): HBox {
        val hb = HBox()

        // Computed once and used both for the attachment box and for the editable or plain cell
        // style below.
        val isEditable = BaseTypeView.isEditable(create, readonly, customFieldData?.attributeDefinition)
        // With no field data, the cell is treated as having no error.
        val isshowError = customFieldData?.isShouldShowError ?: false

        val leftSpace = Region().apply {
            isVisible = true
            prefWidth = 5.0
        }
        val bp = BorderPane()
        HBox.setHgrow(bp,Priority.ALWAYS)
        val topContainer = VBox().apply { this.padding = EdgeInsets.only(0.0, 15.0, 0.0,0.0) }

        val fieldLabel =  Label().apply {
            text = makeFormCellLabel(customFieldData, readonly)
            alignment = Alignment.centerLeft
            maxWidth = Double.MAX_VALUE
            isWrapText = true
            if(isshowError) styleClass.add("form-cell-error-title") else styleClass.add("form-cell-title")
        }
        topContainer.children.addAll(fieldLabel)

        bp.top = topContainer


        //add attachment button based on configuration
        val centerContainer = BorderPane().apply {
            padding = EdgeInsets.only(0.0, 10.0, 0.0,0.0)
            center = contentNode
            val currentClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
            // A missing classification makes the left side null, and null == false is false, so no
            // attachment box is added; the box also needs featureDetail.
            if(currentClassification?.isCityworksClassification == false && featureDetail != null) {
                val cameraIconBox = CustomFieldAttachmentsBox(fieldLabel, contentNode, customFieldData, featureDetail, isEditable)
                val cameraIconView = cameraIconBox.buildNode(BuildContext())
                right = cameraIconView
                if(customFieldData?.attributeDefinition?.id == lastFocusedCustomFieldAttributeId) {
                    // Queued on the JavaFX thread rather than run during construction, so the
                    // button is shown after the cell has been created.
                    Platform.runLater {
                        // The key has the form "id-aliasName", for example "42-Depth".
                        val keyInfo = "${customFieldData?.attributeDefinition?.id}-${customFieldData?.attributeDefinition?.aliasName}"
                        cameraIconBox.showCameraButton(keyInfo)
                    }
                }
            }
        }
        bp.center = centerContainer

        // Readonly cells never get the error label, even when the title uses the error style. The
        // error branch also skips the left padding and the editable or plain style class.
        if(!readonly && isshowError) {
            val error = Label().apply {
                text = customFieldData?.errorMsg ?: ""
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                styleClass.add("form-cell-error-label")
                padding = EdgeInsets.only(0.0, 10.0, 0.0,0.0)
            }
            bp.bottom = error
            bp.padding = EdgeInsets.only(2.0, 0.0, 0.0, 0.0)
        } else {
            bp.padding = EdgeInsets.only(2.0, 0.0, 0.0, 10.0)
            if (isEditable) {
                bp.styleClass.add("form-cell-editable")
            } else {
                bp.styleClass.add("form-cell")
            }
        }

        hb.children.addAll(leftSpace,bp)
        return hb
    }
    fun String.imageUrl(xcassetName : String, nameSuffix: String = "@2x"): String {
        return "Images/$xcassetName.xcassets/$this.imageset/$this${nameSuffix}.png"
    }
}
