/*
 * Builds the camera and gallery controls shown beside one custom form field, for the attachments
 * that a feature holds under that field's attribute id. The camera button is visible only while
 * the field's content node has focus, and it opens the add-attachment actions. The gallery pane
 * appears when attachments exist and shows a count badge; both the pane's button and the badge
 * push a grid screen of the attached images. Mouse presses and text-field focus both write the
 * shared FormCellUtils.lastFocusedCustomFieldAttributeId. Editability comes from whether an
 * AssetDetailScreen found on the navigator is read-only.
 */
package com.welvavex.unity.ui.customfieldattachments

import com.jfoenix.controls.JFXTextField
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.attributetype.FxAttachmentsUtils
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AttachedImagesGridScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.geometry.Pos
import javafx.scene.paint.Paint
import javafx.scene.shape.Circle

/**
 * The label and content nodes are built elsewhere; this screen only adds listeners to them and
 * returns the button row.
 */
class CustomFieldAttachmentsBox(private val labelNode: Node?,
                                private val contentNode: Node,
                                private val customFieldData: CustomFieldData?,
                                private val featureDetail: FeatureDetail?,
                                private val editable: Boolean = true) : Screen() {

    /**
     * Set while the node is built. It stays null if the controls are skipped, and showCameraButton
     * then does nothing.
     */
    var cameraButton: RaisedButton? = null
    var galleryButton: RaisedButton? = null

    override fun _buildNode(context: BuildContext): Node {

        // Both values must be non-null by build time, because the `!!` throws otherwise.
        val featureDetail = featureDetail!!
        val customFieldData = customFieldData!!

        val attachments = featureDetail.getAttachmentsFilteredByAttribute(customFieldData.attributeDefinition.id)
        val attachmentsCount = attachments.size

        val cameraButonBox = HBox()
        // A read-only field with zero attachments gets an empty HBox, so no buttons are shown.
        if (editable || attachmentsCount > 0) {

            val cameraButton = RaisedButton().apply {
                // The id joins the attribute id and alias name with a hyphen. showCameraButton
                // compares its argument against this whole string.
                id = "${customFieldData.attributeDefinition.id}-${customFieldData.attributeDefinition.aliasName}"
                this@CustomFieldAttachmentsBox.cameraButton = this
                prefHeight = 32.0
                StackPane.setAlignment(this, Pos.TOP_RIGHT)
                val iconImage = Image(with(FormCellUtils) { "custom_field_camera".imageUrl("General") })
                val imageView = ImageView(iconImage).apply {
                    fitWidth = 24.0
                    fitHeight = 24.0
                }
                graphic = imageView

            }

            // Presses on the content or the label go through the same focus routine, so tapping
            // anywhere on the field counts as selecting it.
            contentNode.setOnMousePressed {
                requestFocusForNonTextFieldViews(cameraButton, customFieldData)
            }

            labelNode?.apply {
                setOnMousePressed {
                    requestFocusForNonTextFieldViews(cameraButton, customFieldData)
                }
            }

            // Text inputs report focus through their own listener, because focus does not come
            // from the press handler for them.
            val isTextFieldView = contentNode is JFXTextField || contentNode is TextField || contentNode is TextArea

            if (isTextFieldView) {
                (contentNode as? TextInputControl)?.apply {
                    // Remember which custom field last received focus
                    focusedProperty().addListener { obs, _, _ ->
                        if (obs.value) {
                            FormCellUtils.lastFocusedCustomFieldAttributeId = customFieldData.attributeDefinition.id
                        }
                    }
                }
            }

            // Visibility follows the content node's focus, and the button is unmanaged while
            // hidden so it takes no layout space. A later bind in requestFocusForNonTextFieldViews
            // replaces this focus binding.
            cameraButton.visibleProperty().bind(contentNode.focusedProperty())
            cameraButton.managedProperty().bind(cameraButton.visibleProperty())
            cameraButton.setOnAction {
                // A new FxAttachmentsUtils is created on each click, anchored to this button.
                FxAttachmentsUtils(cameraButton, featureDetail, customFieldData, null, false).showAddAttachmentsActions()
            }

            val galleryPane = AnchorPane().apply {
                // The count is read once at build time, so the pane's visibility and the badge
                // text stay as they were until the node is rebuilt.
                isVisible = attachmentsCount > 0
                managedProperty().bind(visibleProperty())
                children += RaisedButton().apply {
                    this@CustomFieldAttachmentsBox.galleryButton = this
                    prefHeight = 32.0
                    StackPane.setAlignment(this, Pos.TOP_RIGHT)
                    val iconImage = Image(with(FormCellUtils) { "custom_field_gallery".imageUrl("General") })
                    val imageView = ImageView(iconImage).apply {
                        fitWidth = 23.0
                        fitHeight = 23.0
                    }
                    graphic = imageView
                    setOnAction {
                        navigateToAttachmentGridScreen()
                    }
                }
                children += StackPane().apply {
                    onMousePressed = EventHandler { navigateToAttachmentGridScreen() }
                    // Negative anchors push the badge 1px past the top-right corner of the gallery
                    // button.
                    AnchorPane.setRightAnchor(this, -1.0)
                    AnchorPane.setTopAnchor(this, -1.0)

                    children += Circle().apply {
                        radius = 10.0
                        fill = Paint.valueOf("0067FE")
                    }
                    children += Label().apply {
                        text = "$attachmentsCount"
                        setTextColor(Colors.white)
                    }
                }
            }
            cameraButonBox.children += cameraButton
            cameraButonBox.children += galleryPane
        }
        return cameraButonBox
    }

    // Moves focus to the content node for fields that are not text inputs; if another
    // field took focus meanwhile, keeps the camera button visible for editable fields.
    private fun requestFocusForNonTextFieldViews(cameraButton: RaisedButton, customFieldData: CustomFieldData) {
        // On a read-only or missing asset screen the press is ignored, and the last-focused id
        // stays unchanged.
        if (!this.isEditableScreen()) {
            return
        }
        val attributeId = customFieldData.attributeDefinition.id
        FormCellUtils.lastFocusedCustomFieldAttributeId = attributeId
        // The focus request is deferred until the current mouse event has finished. By the time it
        // runs, another field may have written lastFocusedCustomFieldAttributeId.
        Platform.runLater {
            if (customFieldData.attributeDefinition.isEditable) {
                contentNode.requestFocus()
                // If the stored id no longer matches, visibility is pinned to the field's
                // isEditable flag instead of following focus.
                if (customFieldData.attributeDefinition?.id != FormCellUtils.lastFocusedCustomFieldAttributeId) {
                    val visibleProperty = SimpleBooleanProperty(customFieldData.attributeDefinition.isEditable)
                    cameraButton.visibleProperty().bind(visibleProperty)
                }
            }
        }
    }

    private fun navigateToAttachmentGridScreen() {
        // Editability is read again on each click, so it reflects the navigator state at that
        // moment.
        val editable = isEditableScreen()
        val featureDetail = featureDetail!!
        val customFieldData = customFieldData!!
        Navigator.push(AttachedImagesGridScreen(
                isEditableScreen = editable,
                featureDetail = featureDetail,
                customFieldData = customFieldData))
    }

    /**
     * Focusing the content node makes the camera button visible through its focus binding. Date
     * fields are skipped, and the type check compares against the enum constant's name string.
     */
    fun showCameraButton(attributeId: String) {
        cameraButton?.let {
            if (it.id == attributeId) {
                if (customFieldData?.attributeDefinition?.type != FieldType.FieldTypeDate.name) {
                    contentNode.requestFocus()
                }
            }
        }
    }

    private fun isEditableScreen(): Boolean {
        val assetDetailScreen = Navigator.find { it is AssetDetailScreen } as? AssetDetailScreen
        // The result is false when no AssetDetailScreen is found or when isReadOnly is null.
        return assetDetailScreen?.isReadOnly?.not() ?: false
    }
}
