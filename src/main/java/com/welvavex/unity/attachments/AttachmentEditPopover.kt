/*
 * Builds a popover screen for renaming an attachment and editing its note, shown inside either a
 * JFXPopup or a JFXAlert. _buildNode lays out a header with Cancel and Update buttons above two
 * text fields, and stores those fields in lateinit properties that the Update handler reads later.
 * On Update the handler writes any changed name or description into the attachment's data object,
 * flags already-synced data for resync, and posts sticky events for the form and the visible
 * attachment screen. It then hides whichever container was supplied.
 */
package com.welvavex.unity.attachments

import com.jfoenix.controls.JFXAlert
import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AttachedImagesGridScreen
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

import org.greenrobot.eventbus.EventBus

/**
 * Both popup and dialog are optional and are hidden with safe calls, so either one, both or
 * neither may be passed. featureDetail must be non-null, because construction dereferences it.
 */
class AttachmentEditPopover(
        val customFieldData : CustomFieldData?,
        val featureDetail : FeatureDetail?,
        attachmentIndex : Int,
        private val popup : JFXPopup? = null,
        private val dialog : JFXAlert<Void>? = null,
        private val disableAttachmentRename: Boolean = false
) : Screen()
{
    private val leftRow : HBox = HBox()
    private val centerRow : HBox = HBox()
    private val rightRow : HBox = HBox()
    /**
     * The attachment is looked up once, when the popover is created, and the Update handler edits
     * this same object in place.
     */
    private val attachmentInfo = featureDetail!!.getAttachment(attachmentIndex)

    /**
     * These fields are assigned while _buildNode runs, so the Update handler works only after the
     * node has been built; reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var nameTextView : TextField
    private lateinit var noteTextView : TextField

    override fun _buildNode(context: BuildContext): Node {
        val builtNode = BorderPane().apply {
            top = BorderPane().apply {
                minHeight = 48.0
                prefHeight = 48.0
                maxHeight = 48.0
                JFXDepthManager.setDepth(this, 1)

                left = leftRow.apply {
                    setBackgroundColor(Colors.white)
                    alignment = Alignment.centerLeft
                    spacing = 8.0
                    // The left and right rows share the same fixed 150 width, which keeps the
                    // title label centred between the two buttons.
                    minWidth = 150.0
                    prefWidth = 150.0
                    maxWidth = 150.0
                    BorderPane.setMargin(this, EdgeInsets.only(0.0))

                    children += RaisedButton().apply {
                        id = "cancelButton"
                        setTextId(R.string.button_cancel)
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(left = 8.0))
                        // Cancel only hides the container; nothing has been written yet, because
                        // edits are applied solely in the Update handler.
                        setOnAction {
                            popup?.hide()
                            dialog?.hide()
                        }
                    }
                }

                center = centerRow.apply {
                    setBackgroundColor(Colors.white)
                    alignment = Alignment.center
                    children += Label().apply {
                        setTextId(R.string.attachments_rename_notes)
                        setTextColor(Colors.black)
                        alignment = Alignment.center
                        styleClass += "title"
                    }
                }

                right = rightRow.apply {
                    setBackgroundColor(Colors.white)
                    alignment = Alignment.centerRight
                    spacing = 8.0
                    minWidth = 150.0
                    prefWidth = 150.0
                    maxWidth = 150.0
                    BorderPane.setMargin(this, EdgeInsets.only(right = 0.0))

                    children += RaisedButton().apply {
                        id = "updateButton"
                        setTextId(R.string.attachments_update)
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(right = 8.0))
                        setOnAction {
                            // Get original data.
                            var noteModified = false
                            // attachmentData is mutated directly, so changes reach whoever holds
                            // this attachment without any explicit save here.
                            val attachmentData = attachmentInfo!!.attachmentData

                            // Name
                            if (TextUtils.isEmpty(nameTextView.text).not())
                            {
                                // The field shows the name without its extension, so the old
                                // extension is appended again: stored "photo.jpg" with input
                                // "site" becomes "site.jpg", and input "site.jpg" is kept
                                // unchanged. An empty name field skips renaming entirely.
                                val oldExtension = AttachmentFile.getFileNameExtension(attachmentData.name)
                                var newName = nameTextView.text
                                // Add back the extension if needed
                                if (oldExtension.isNotEmpty())
                                {
                                    if (newName.endsWith(".$oldExtension").not())
                                    {
                                        newName = "$newName.$oldExtension"
                                    }
                                }
                                // The data counts as modified only when the rebuilt name really
                                // differs, so re-submitting the displayed name changes nothing.
                                if (attachmentData.name != newName)
                                {
                                    noteModified = true
                                    attachmentData.name = newName
                                }
                            }

                            // Description
                            val description = noteTextView.text
                            // && binds tighter than ||, so the first clause needs a non-null
                            // description that differs. The second clause also counts a change
                            // whenever one value is empty and the other is not.
                            if (description != null && description != attachmentData.description
                                    || TextUtils.isEmpty(description) != TextUtils.isEmpty(attachmentData.description)) {
                                noteModified = true
                                attachmentData.description = description
                            }

                            if (noteModified)
                            {
                                // Only SYNCED moves to RESYNC_REQUIRED; any other status is left
                                // as it is.
                                if (attachmentData.unityNotifiedStatus == AttachmentData.SyncStatus.SYNCED)
                                {
                                    attachmentData.unityNotifiedStatus = AttachmentData.SyncStatus.RESYNC_REQUIRED
                                }
                            }

                            // Signal the form that it was modified.
                            customFieldData?.updateLastModifiedNanos()
                            // The form-modified event is posted even when neither name nor
                            // description changed.
                            EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))

                            // Refresh the visible attachments screen.
                            val currentScreen = Navigator.visibleScreen()
                            // The refresh event depends on which screen is visible: the grid gets
                            // the feature detail alone, and the image preview also receives the
                            // edited attachmentData. Any other screen gets no refresh event.
                            if (currentScreen is AttachedImagesGridScreen)
                            {
                                EventBus.getDefault().postSticky(AttachedImagesGridScreen.ViewAttachmentsUpdated(featureDetail!!))
                            }
                            else if (currentScreen is ImagePreviewScreen)
                            {
                                EventBus.getDefault().postSticky(AttachedImagesGridScreen.ViewAttachmentsUpdated(featureDetail!!, null, attachmentData))
                            }

                            // The container is hidden only after all data updates and events have
                            // been issued.
                            popup?.hide()
                            dialog?.hide()
                        }
                    }
                }

            }

            center = VBox().apply {
                spacing = 12.0
                BorderPane.setMargin(this, EdgeInsets.all(10.0))

                children += TextField().apply {
                    nameTextView = this
                    // When renaming is disabled, the field keeps the base name, so Update rebuilds
                    // the stored name: "photo" plus "jpg" gives "photo.jpg", the same as before,
                    // and no rename is recorded.
                    isDisable = disableAttachmentRename
                    // The extension is hidden here and restored by the Update handler, so users
                    // cannot change it through this field.
                    text = AttachmentFile.getFileNameWithoutExtension(attachmentInfo!!.attachmentData.name)
                    maxWidth = Double.MAX_VALUE
                    styleClass += "form-cell-value"

                    // Add on-screen keyboard support
                    addOnScreenKeyboardSupport()
                }

                children += TextField().apply {
                    noteTextView = this
                    // attachmentInfo needs no !! here because the earlier !! smart-casts it to
                    // non-null.
                    text = attachmentInfo.attachmentData.description
                    maxWidth = Double.MAX_VALUE
                    styleClass += "form-cell-value"

                    // Add on-screen keyboard support
                    addOnScreenKeyboardSupport()
                }
            }
        }

        return builtNode
    }
}
