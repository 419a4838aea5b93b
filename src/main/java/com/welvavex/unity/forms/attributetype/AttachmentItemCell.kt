/*
 * Builds the row shown for one photo or file attachment in a form's attachment list. Each update
 * rebuilds the row from the item's sync status: a preview area, three text lines and, for editable
 * rows, an overflow button. Before the menu or a click acts, the file record is looked up again by
 * its global id, and that record's status decides what happens. Choices lead to opening, editing,
 * marking up, deleting or downloading the attachment. Deleting also posts a form-modified event,
 * and a download that starts refreshes the list so the new status is shown. Thumbnails for synced
 * videos are made later, from a muted media player.
 */
package com.welvavex.unity.forms.attributetype

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXPopup
import com.jfoenix.controls.JFXRippler
import com.jfoenix.controls.JFXSpinner
import com.welvavex.common.util.FileUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.attachments.AttachmentLauncher
import com.welvavex.unity.config.ActionsConfig
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.PhotoMarkupScreen
import com.welvavex.unity.ui.utils.FxDeleteConfirmationAlert
import com.welvavex.unity.util.getText
import java.io.File
import javafx.geometry.Pos
import javafx.scene.SnapshotParameters
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.input.MouseButton
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.util.Duration
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus

/**
 * The view, rename, open and delete actions dereference customFieldData and featureDetail with !!,
 * so both must be non-null whenever those actions or a synced click run; editable decides whether
 * the menu button appears and whether a click opens the attachment read-only.
 */
class AttachmentItemCell(val customFieldData: CustomFieldData?, val featureDetail: FeatureDetail?, private val editable: Boolean) : JFXListCell<PhotoAttachmentInfo>() {

    fun String.url(size: String = "@3x"): String {
        return "Images/Attachment.xcassets/${this}.imageset/${this}$size.png"
    }

    companion object {
        /**
         * Gives Java callers a static getter for the row height.
         */
        @JvmStatic
        val ITEM_HEIGHT = 80.0
    }

    /**
     * Cells are reused for different items, so every non-empty update builds a new graphic and
     * click handler, and an empty update clears both so no earlier attachment stays visible or
     * clickable.
     */
    override fun updateItem(item: PhotoAttachmentInfo?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty) {
            graphic = null
            onMouseClicked = null
        } else {
            styleClass.addAll("form-cell", "asset-cell")
            text = ""
            padding = EdgeInsets.all(0.0)
            val pane = BorderPane()
            val attachmentImage = FxAttachmentsUtils.getAttachmentImageView(item)

            // Only a synced video has a local file to read. The Media and MediaPlayer constructors
            // throw at once for files they cannot open, which leads to the generic file icon here;
            // failures after that go to the player's error handler.
            if (item!!.attachmentData.downloaded == AttachmentData.SyncStatus.SYNCED && item.attachmentData.attachmentType == AttachmentData.AttachmentType.VIDEO) {
                try {
                    generateVideoThumbnail(item.file, 10, attachmentImage)
                } catch (e: Exception) {
                    LogUtils.e("Unable to generate Video Thumbnail for Attachment with file format ${item.file.extension}")
                    attachmentImage.image = Image("ic_file_other".url())
                }
            }

            alignment = Pos.CENTER
            // Of the image, spinner and download icon, exactly one is visible: the image when
            // SYNCED, the spinner when DOWNLOADING and the download icon for any other status; the
            // play icon is drawn over the image for synced videos.
            AnchorPane().also { ap ->
                with(attachmentImage) {
                    fitWidth = 50.0
                    fitHeight = 50.0
                    isCache = true
                    isVisible =  (item.attachmentData.downloaded == AttachmentData.SyncStatus.SYNCED)
                }
                val spinner = JFXSpinner().apply {
                    with(this) {
                        maxWidth = 36.0
                        maxHeight = 36.0
                        // Centres the 36-pixel spinner in the 50-pixel preview area: (50 - 36) / 2
                        // = 7.
                        translateX = 7.0
                        translateY = 7.0
                        isVisible =  (item.attachmentData.downloaded == AttachmentData.SyncStatus.DOWNLOADING)
                    }
                }
                val downloadView = ImageView(Image("attachment_download".url())).apply {
                    fitWidth = 50.0
                    fitHeight = 50.0
                    isVisible = item.attachmentData.downloaded != AttachmentData.SyncStatus.DOWNLOADING && item.attachmentData.downloaded != AttachmentData.SyncStatus.SYNCED
                }
                val playView = ImageView(Image("attachment_play".url("@2x"))).apply {
                    fitWidth = 35.0
                    fitHeight = 35.0
                    // Centres the 35-pixel play icon in the same area: (50 - 35) / 2 = 7.5.
                    translateX = 7.5
                    translateY = 7.5
                    isVisible = item.attachmentData.downloaded == AttachmentData.SyncStatus.SYNCED && item.attachmentData.attachmentType == AttachmentData.AttachmentType.VIDEO
                }

                ap.children.addAll(attachmentImage, spinner, downloadView, playView)
                BorderPane.setMargin(ap, EdgeInsets.fromSTEB(0.0, 0.0, 12.0, 0.0))
                pane.left = ap
            }

            //Photo Name and Parameters
            BorderPane().also { borderPane ->
                // Photo Name
                Label().also {
                    // Shows the name without its extension, or "Untitled" when none is returned.
                    it.text = AttachmentFile.getFileNameWithoutExtension(item.attachmentData.name) ?: "Untitled"
                    it.setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                    it.styleClass.add("form-asset-label1")
                    borderPane.top = it
                }

                // Photo Parameters
                Label().also {
                    // File Size
                    val size = item.attachmentData?.size ?: 0L
                    val sizeFormatted = FileUtils.getInstance().getSizeDisplayText(size)

                    // Content Type
                    val contentType = item.attachmentData?.contentType ?: "?"
                    var fileInfo = ""
                    // Because a missing content type becomes "?", the line is left blank only when
                    // the size is zero or less and the content type is an empty string; a zero
                    // size with no content type still shows "<size text> • ?".
                    if (size > 0 || contentType.isNotEmpty()) {
                        fileInfo = "$sizeFormatted • $contentType"
                    }

                    it.text = fileInfo
                    it.setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                    it.styleClass.add("form-asset-label2")
                    borderPane.center = it
                }

                // Photo Description
                Label().also {
                    // File Description
                    val description = item.attachmentData?.description
                    // A null or empty description leaves the third line blank.
                    it.text = if (description.isNullOrEmpty()) "" else description
                    it.setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                    it.styleClass.add("form-asset-label3")
                    borderPane.bottom = it
                }
                pane.center = borderPane

            }

            // Menu Button
            if (editable && item.attachmentData.downloaded != AttachmentData.SyncStatus.DOWNLOADING) {
                val box = HBox()
                val size = 50.0
                box.children.addAll(RaisedButton().also {
                    it.minWidth = size
                    it.prefWidth = size
                    it.maxWidth = size
                    it.graphic =  Icon(Icons.more_vert, "24", Colors.grey)
                    it.contentDisplay = ContentDisplay.TOP
                    it.graphicTextGap = 5.0
                    it.styleClass.add("asset-header-button")

                    BorderPane.setMargin(it, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                    it.setOnAction { event ->
                        ArrayList<ActionItem>().also { actionItems ->
                            // Photo actions
                            val type = item.attachmentData.type
                            // The menu is chosen from the status of the record found by global id
                            // rather than from the copy held by the item.
                            var attachmentFile = item.attachmentData.attachmentFile
                            if (attachmentFile.globalId != null) {
                                attachmentFile = AttachmentFile.findByGlobalId(attachmentFile.globalId!!)
                            }

                            // SYNCED and RESYNC_REQUIRED offer view, rename, markup for photos
                            // only, and delete; DONT_AUTO_DOWNLOAD and UNSYNCED offer only
                            // download; any other status leaves the list empty, and the popup
                            // still opens.
                            if (attachmentFile.downloaded == AttachmentData.SyncStatus.SYNCED || attachmentFile.downloaded == AttachmentData.SyncStatus.RESYNC_REQUIRED) {
                                actionItems.add(ActionItem(null, R.string.attachments_view, Image(ActionsConfig.imageUrl("menu_edit_normal", "Menu")), false) {
                                    // The false argument opens the attachment editable, since the
                                    // menu exists only for editable rows.
                                    AttachmentLauncher.show(this.featureDetail!!, item, false, index, this.customFieldData!!)
                                })

                                actionItems.add(ActionItem(null, R.string.attachments_rename_notes, Image(ActionsConfig.imageUrl("menu_edit_normal", "Menu")), false) {
                                    FxAttachmentsUtils.showEditAttachmentPopup(it, index, this.customFieldData!!, this.featureDetail!!)
                                })

                                if (type == "photo") {
                                    actionItems.add(ActionItem(null, R.string.attachments_markup, Image(ActionsConfig.imageUrl("menu_edit_normal", "Menu")), false) {
                                        Navigator.push(PhotoMarkupScreen("", this.featureDetail, null, item.file, isReadOnly()))
                                    })
                                }

                                actionItems.add(ActionItem(null, R.string.attachments_delete, Image(ActionsConfig.imageUrl("menu_edit_normal", "Menu")), false) {
                                    // Runs only after the user confirms. Removing the item,
                                    // updating the field's modification time and posting a sticky
                                    // event lets subscribers that register later still receive the
                                    // latest form change.
                                    FxDeleteConfirmationAlert.show(getText(R.string.prompt_discard_attachment_title), getText(R.string.prompt_discard_attachment)){
                                        featureDetail!!.removeAttachment(item)
                                        customFieldData?.updateLastModifiedNanos()
                                        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
                                    }
                                })
                            } else if (attachmentFile.downloaded == AttachmentData.SyncStatus.DONT_AUTO_DOWNLOAD || attachmentFile.downloaded == AttachmentData.SyncStatus.UNSYNCED) {
                                actionItems.add(ActionItem(null, R.string.attachments_download, Image(ActionsConfig.imageUrl("menu_edit_normal", "Menu")), false) {
                                    // The list is refreshed only when a download has started, so
                                    // every visible cell runs updateItem again and shows the new
                                    // status.
                                    if (AttachmentData.downloadAttachment(item, index))
                                        listCell.listView.refresh()
                                })
                            }

                            // The popup opens against the button, its top and right edges as
                            // reference.
                            JFXPopup().also { popup ->
                                val nav = ActionOverflowPage(actionItems, popup)
                                popup.setPopupContent(nav.buildNode(BuildContext()) as Region)
                                popup.show(it, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
                            }
                        }
                    }
                })
                pane.right = box
            }

            graphic = pane

            // isStillSincePress ignores presses that turned into drags, and only the primary
            // button acts.
            setOnMouseClicked { event ->
                if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                    var attachmentFile = item.attachmentData.attachmentFile
                    if (attachmentFile != null) {
                        if (attachmentFile.globalId != null) {
                            attachmentFile = AttachmentFile.findByGlobalId(attachmentFile.globalId!!)
                        }
                        // A synced file opens, read-only when the row is not editable; any other
                        // status, DOWNLOADING included, asks for a download instead.
                        if (attachmentFile.downloaded == AttachmentData.SyncStatus.SYNCED) {
                            AttachmentLauncher.show(this.featureDetail!!, item, !editable, index, this.customFieldData!!)
                        } else {
                            if(AttachmentData.downloadAttachment(item, index))
                                listCell.listView.refresh()
                        }
                    }
                }
            }
            cellRippler = JFXRippler()
        }
    }

    /**
     * The download handlers reach this cell's ListView through this reference.
     */
    private val listCell: JFXListCell<PhotoAttachmentInfo> = this
    /**
     * Returns at once; the thumbnail is set later on the media player's callbacks. percent picks
     * the frame, so with 10 a 60,000 ms video seeks to 60,000 * 10 / 100 = 6,000 ms.
     */
    private fun generateVideoThumbnail(videoFile: File, percent: Int, imageView: ImageView) {
        val media = Media(videoFile.toURI().toString())
        val player = MediaPlayer(media)
        val mediaView = MediaView(player).apply {
            // The snapshot has the view's bounds, so a 16:9 video fitted into 100 by 100 gives
            // about 100 by 56.25, which toInt truncates to a 100 by 56 image that the cell then
            // scales to 50 by 50.
            fitWidth = 100.0
            fitHeight = 100.0
            isPreserveRatio = true
        }
        player.setOnReady {
            val seekTime = Duration.millis((player.totalDuration.toMillis() * percent / 100))
            player.seek(seekTime)
            // The seek ends later, and the player reports its time only while it plays: it plays
            // muted, and the snapshot waits until the reported time has reached the seek's frame.
            player.isMute = true
            player.currentTimeProperty().addListener { _, _, time ->
                if (time.lessThan(seekTime) || player.status == MediaPlayer.Status.DISPOSED) return@addListener

                val writableImage = WritableImage(mediaView.boundsInLocal.width.toInt(), mediaView.boundsInLocal.height.toInt())
                val params = SnapshotParameters()
                // White fills any part of the snapshot that the video frame does not cover.
                params.fill = Color.WHITE

                mediaView.snapshot(params, writableImage)
                imageView.image = writableImage
                // Stops playback and releases the media after one frame, so each video yields at
                // most one thumbnail.
                player.dispose()
            }
            player.play()
        }
        player.setOnError {
            // On error the player is released and the image view keeps the image it already had.
            player.dispose()
        }
    }
}
