/*
 * Shows the photo attachments of one feature attribute as a seven-column grid of cells inside a
 * scroll pane, with a toolbar that can add images when the screen is editable. The list is queried
 * from featureDetail, filtered by the attribute id, and cached in viewAttachments; each refresh
 * clears the TilePane and rebuilds every cell from that list. _buildNode must run before refreshes
 * or the Add Image action have any effect, because it stores the TilePane and the toolbar node.
 * While resumed the screen is registered on the default EventBus, and updates, deletions and
 * finished downloads each re-query the list and rebuild the grid.
 */
package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXPopup
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.attachments.AttachmentLauncher
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.attributetype.FxAttachmentsUtils
import com.welvavex.unity.forms.attributetype.isReadOnly
import com.welvavex.unity.forms.events.AttachmentDownloadCompleteEvent
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.utils.FxDeleteConfirmationAlert
import com.welvavex.unity.util.getText
import java.awt.Toolkit
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.Rectangle2D
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.ScrollPane
import javafx.scene.image.Image
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BorderPane
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Stop
import kotlin.Pair
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * isEditableScreen decides three things: whether the toolbar offers Add Image, whether the
 * overflow menu adds rename, markup and delete, and, inverted, the read-only flag passed to
 * AttachmentLauncher.show.
 */
class AttachedImagesGridScreen(private val title: String = "Attached Images",
                               private val isEditableScreen: Boolean,
                               private val featureDetail: FeatureDetail,
                               private val customFieldData: CustomFieldData) : Screen() {

    /**
     * Both stay null until _buildNode runs, so refreshAttachmentTile and the Add Image action do
     * nothing before then.
     */
    private var attachmentTile: TilePane? = null
    private var navigationToolBar: Node? = null

    private val MARGIN = 12.0
    private val COLUMNS = 7
    private val COLUMN_GAP = 5.0

    /**
     * Keeps onResume, which may run many times, from registering the same subscriber twice, which
     * EventBus rejects with an exception.
     */
    private var subscribed = false

    /**
     * Cached list, which may be null. onResume redraws from this cache; onViewAttachmentsUpdated,
     * deletions and completed downloads replace it.
     */
    private var viewAttachments = getViewAttachments(featureDetail)

    /**
     * Computed once during construction, so it must stay declared after MARGIN, COLUMNS and
     * COLUMN_GAP; declared above them, it would read their backing fields as zero.
     */
    private val imageCellDimensionPair = imageCellDimensionPair()

    /**
     * The list is built at construction, but the action reads navigationToolBar only when clicked,
     * so the add-attachments menu anchors on the toolbar node stored by the latest build.
     */
    private val actions = if (isEditableScreen) listOf(
            ActionItem(
                    title = "Add Image",
                    icon = Image("camera_outline_white".imageUrl("General")),
                    action = {
                        navigationToolBar?.let {
                            FxAttachmentsUtils(it,
                                    featureDetail,
                                    customFieldData,
                                    attachmentListView = null,
                                    isFormAttachments = false).showAddAttachmentsActions()
                        }
                    }
            )) else listOf()

    /**
     * A destroyed screen neither subscribes nor redraws. Registering delivers any pending sticky
     * ViewAttachmentsUpdated at once to onViewAttachmentsUpdated, and the grid is then redrawn
     * from the cached list.
     */
    override fun onResume() {
        if (destroyed) {
            return
        }
        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true
        }
        viewAttachments?.let {
            refreshAttachmentTile(it)
        }
    }

    /**
     * While unregistered, non-sticky AttachmentDownloadCompleteEvents are not received; only
     * sticky events reach the screen on its next register.
     */
    override fun onPause() {
        if (subscribed) {
            EventBus.getDefault().unregister(this)
            subscribed = false
        }
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@2x") = "Images/$xcassetName.xcassets/${this}.imageset/${this}$nameSuffix.png"

    /**
     * Takes the AWT screen width, subtracts both margins and seven gaps, splits the rest into
     * seven equal tiles and adds 60 to the height. Worked example: a 1920 pixel wide screen gives
     * 1920 - 24 - 35 = 1861, so each tile is about 265.9 wide and 325.9 high.
     */
    private fun imageCellDimensionPair(): Pair<Double, Double> {
        val screenSize = Toolkit.getDefaultToolkit().getScreenSize()
        val screenWidth = screenSize.width - (MARGIN * 2) - (COLUMNS * COLUMN_GAP)
        val tileWidth = screenWidth / COLUMNS
        val tileHeight = tileWidth + 60
        return Pair(tileWidth, tileHeight)
    }

    /**
     * Cells are filled from the cache at build time, so a null list leaves an empty grid until a
     * later refresh.
     */
    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            top = NavigationToolbar(
                title,
                false,
                true,
                false,
                Colors.navigationToolbarColor,
                Colors.white,
                0,
                0,
                actions
            ).buildNode(context).apply {
                navigationToolBar = this
            }
            center = ScrollPane().apply {
                background = Background(BackgroundFill(Colors.white.fx, null, Insets.EMPTY))
                isFitToWidth = true
                isFitToHeight = true

                // prefColumns only sets the preferred width; the actual column count follows the
                // available width, while each cell's max size pins it to the computed tile size.
                content = TilePane().apply {
                    attachmentTile = this

                    hgap = COLUMN_GAP
                    vgap = COLUMN_GAP
                    padding = EdgeInsets.only(MARGIN, MARGIN)
                    prefColumns = COLUMNS
                    tileAlignment = Pos.TOP_LEFT

                    viewAttachments?.forEachIndexed { index, photoAttachmentInfo ->
                        children.add(createAttachmentTileCell(index, photoAttachmentInfo))
                    }
                }
            }
        }
    }

    /**
     * Discards every existing cell and rebuilds all of them, so each refresh reloads every image
     * through calculateDimensions. Cell indices are positions in the passed list and are what the
     * download, view and edit actions receive.
     */
    private fun refreshAttachmentTile(viewAttachments: List<PhotoAttachmentInfo>) {
        attachmentTile?.let {
            it.children.clear()
            viewAttachments.forEachIndexed { index, photoAttachmentInfo ->
                it.children.add(createAttachmentTileCell(index, photoAttachmentInfo))
            }
        }
    }

    /**
     * Stacks, from bottom to top, the image, a darkening gradient, the name and notes, the
     * overflow button, a hidden spinner and the download button; later children are drawn above
     * earlier ones.
     */
    private fun createAttachmentTileCell(index: Int, photoAttachmentInfo: PhotoAttachmentInfo): StackPane {

        val attachmentFile = photoAttachmentInfo.attachmentData.attachmentFile
        val attachmentImagePath = FxAttachmentsUtils.getAttachmentImagePath(photoAttachmentInfo)
        val (requestedWidth, requestedHeight) = calculateDimensions(attachmentImagePath)
        val attachmentImageView = FxAttachmentsUtils.getAttachmentImageView(
                photoAttachmentInfo,
                requestedWidth,
                requestedHeight,
                false,
                attachmentImagePath).apply {
            // Uses attachmentData's status, while the download button and click handling use
            // attachmentFile's. SYNCED and RESYNC_REQUIRED both show the image.
            isVisible = photoAttachmentInfo.attachmentData.downloaded == AttachmentData.SyncStatus.SYNCED ||
                    photoAttachmentInfo.attachmentData.downloaded == AttachmentData.SyncStatus.RESYNC_REQUIRED
            // Centers a cell-sized window on the loaded image, so only its middle shows. For an
            // image 797.6 wide in a 265.9 wide cell, minX = 398.8 - 132.9 = 265.9; an image
            // smaller than the cell gives a negative origin.
            val width = imageCellDimensionPair.first
            val height = imageCellDimensionPair.second
            val minX = image.width / 2 - width / 2
            val minY = image.height / 2 - height / 2
            viewport = Rectangle2D(minX, minY, width, height)
        }

        val overflowButton = RaisedButton().apply {
            graphic = Icon(Icons.more_vert, "40", Colors.white)
            contentDisplay = ContentDisplay.TOP
            graphicTextGap = 5.0
            styleClass.add("asset-header-button")
            StackPane.setAlignment(this, Pos.TOP_RIGHT)
            setOnAction {
                overFlowActions(this, photoAttachmentInfo, index)
            }
        }

        val attachmentDescriptionBox = VBox().apply {
            maxHeight = 50.0
            StackPane.setAlignment(this, Pos.BOTTOM_LEFT)
            children.addAll(Label().apply {
                // Falls back to Untitled when getFileNameWithoutExtension returns null.
                text = AttachmentFile.getFileNameWithoutExtension(photoAttachmentInfo.attachmentData.name) ?: "Untitled"
                alignment = Alignment.centerLeft
                styleClass.add("attachment-title-text")
                VBox.setMargin(this, EdgeInsets.only(8.0))
            }, Label().apply {
                text = photoAttachmentInfo.attachmentData.description ?: ""
                alignment = Alignment.centerLeft
                styleClass.add("attachment-notes-text")
                VBox.setMargin(this, EdgeInsets.only(8.0))
            })
        }

        // Vertical gradient in proportional coordinates: black54 at the top and bottom edges,
        // fully transparent between 40 and 60 percent of the height, drawn over the image and
        // under the caption and buttons.
        val gradientPane = Pane().apply {
            val stops = mutableListOf(
                    Stop(0.0, Colors.black54.fx), Stop(0.4, Color.TRANSPARENT),
                    Stop(0.6, Color.TRANSPARENT), Stop(1.0, Colors.black54.fx))
            val linearGradient = LinearGradient(0.0, 0.0, 0.0, 1.0, true, CycleMethod.NO_CYCLE, stops)
            background = Background(BackgroundFill(linearGradient, CornerRadii(2.0), Insets.EMPTY))
        }

        // Indeterminate spinner (progress -1), shown only after the download button is pressed;
        // nothing here hides it again, since the whole cell is replaced when the grid is rebuilt
        // after the download completes.
        val progressIndicator = ProgressIndicator(-1.0).apply {
            StackPane.setAlignment(this, Pos.CENTER)
            isVisible = false
        }

        val downloadButton = RaisedButton().apply {
            graphic = Icon(Icons.file_download, "100", Colors.black)
            contentDisplay = ContentDisplay.TOP
            graphicTextGap = 5.0
            styleClass.add("asset-header-button")
            // Visible only for DONT_AUTO_DOWNLOAD or UNSYNCED files, using the status captured
            // when the cell was built.
            isVisible = isAttachmentNotDownloaded(attachmentFile)
            StackPane.setAlignment(this, Pos.CENTER)
            // Starts the download, then swaps the button for the spinner; the swap is local to
            // this cell and lasts until the next refresh.
            setOnAction {
                downloadAttachment(photoAttachmentInfo, index)
                progressIndicator.isVisible = true
                this.isVisible = false
            }
        }

        return StackPane().apply {

            prefWidth = imageCellDimensionPair.first
            maxWidth = imageCellDimensionPair.first

            prefHeight = imageCellDimensionPair.second
            maxHeight = imageCellDimensionPair.second

            children.addAll(
                    attachmentImageView,
                    gradientPane,
                    attachmentDescriptionBox,
                    overflowButton,
                    progressIndicator,
                    downloadButton)
            background = Background(BackgroundFill(Color.WHITE, CornerRadii(2.0), Insets.EMPTY))

            // Clicks on a cell whose file is not SYNCED or RESYNC_REQUIRED are ignored, which
            // includes files still waiting to be downloaded.
            setOnMouseClicked {
                if (canViewAttachments(attachmentFile)) {
                    AttachmentLauncher.show(featureDetail, photoAttachmentInfo, !isEditableScreen, index, customFieldData)
                }
            }
        }
    }

    /**
     * Loads the full image only to read its size, then requests a tile-sized image tripled along
     * the longer side. Example: a 4000 by 3000 image is landscape, so with a 265.9 by 325.9 cell
     * the request is 797.6 by 325.9. An image that fails to load reports 0 by 0 and takes the
     * square branch.
     */
    private fun calculateDimensions(attachmentImagePath: String): Pair<Double, Double> {
        val rawImage = Image(attachmentImagePath)
        val rawImageWidth = rawImage.width
        val rawImageHeight = rawImage.height
        val isLandscapeImage = rawImageWidth > rawImageHeight
        val cellWidth = imageCellDimensionPair.first
        val cellHeight = imageCellDimensionPair.second

        val requestedWidth: Double
        val requestedHeight: Double

        when {
            rawImageWidth == rawImageHeight -> {
                //Square image - Set width & height as cellDimension
                requestedWidth = cellWidth
                requestedHeight = cellHeight
            }
            isLandscapeImage -> {
                //Landscape image -> Set width to 3 times than imageCell width and height as cellDimension
                requestedWidth = cellWidth * 3
                requestedHeight = cellHeight
            }
            else -> {
                //Portrait image -> Set height to 3 times than imageCell height and width as cellDimension
                requestedWidth = cellWidth
                requestedHeight = cellHeight * 3
            }
        }

        return Pair(requestedWidth, requestedHeight)
    }

    /**
     * Looks the file up again by global id when one is set, so the menu uses that record's
     * download status rather than the one captured at cell build. Viewable files get View, plus
     * Rename/Notes, Markup for photo type only, and Delete on editable screens; unviewable files
     * get Download only when not yet downloaded, and any other status leaves the popup empty.
     */
    private fun overFlowActions(overFlowActions: RaisedButton,
                                photoAttachmentInfo: PhotoAttachmentInfo,
                                index: Int) {
        val actions = ArrayList<ActionItem>()
        val type = photoAttachmentInfo.attachmentData.type
        var attachmentFile = photoAttachmentInfo.attachmentData.attachmentFile

        attachmentFile.globalId?.let {
            attachmentFile = AttachmentFile.findByGlobalId(it)
        }

        if (canViewAttachments(attachmentFile)) {
            actions.add(viewActionItem(photoAttachmentInfo, index))
            if (isEditableScreen) {
                actions.add(renameNotesActionItem(index))
                // Markup is supported only for photo type attachment.
                if(type == "photo") {
                    actions.add(markupActionItem(photoAttachmentInfo))
                }
                actions.add(deleteActionItem(photoAttachmentInfo))
            }
        } else {
            if (isAttachmentNotDownloaded(attachmentFile)) {
                actions.add(downloadActionItem(photoAttachmentInfo, index))
            }
        }

        // The popup opens anchored to the pressed overflow button, at its top right.
        val popup = JFXPopup()
        val actionOverflowPage = ActionOverflowPage(actions, popup).buildNode(BuildContext()) as Region
        popup.popupContent = actionOverflowPage
        popup.show(overFlowActions, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
    }

    /**
     * Exactly DONT_AUTO_DOWNLOAD and UNSYNCED count as not downloaded; since canViewAttachments
     * accepts only SYNCED and RESYNC_REQUIRED, a status in neither set allows neither viewing nor
     * downloading.
     */
    private fun isAttachmentNotDownloaded(attachmentFile: AttachmentFile) =
            attachmentFile.downloaded == AttachmentData.SyncStatus.DONT_AUTO_DOWNLOAD ||
                    attachmentFile.downloaded == AttachmentData.SyncStatus.UNSYNCED

    private fun canViewAttachments(attachmentFile: AttachmentFile) =
            attachmentFile.downloaded == AttachmentData.SyncStatus.SYNCED ||
                    attachmentFile.downloaded == AttachmentData.SyncStatus.RESYNC_REQUIRED

    /**
     * All menu items use the same menu icon path and differ only in title and action.
     */
    private fun viewActionItem(photoAttachmentInfo: PhotoAttachmentInfo, index: Int): ActionItem {
        return ActionItem(
                titleId = R.string.attachments_view,
                icon = Image("menu_edit_normal".imageUrl("Menu")),
                action = {
                    AttachmentLauncher.show(featureDetail, photoAttachmentInfo, !isEditableScreen, index, customFieldData)
                })
    }

    private fun downloadActionItem(photoAttachmentInfo: PhotoAttachmentInfo, index: Int): ActionItem {
        return ActionItem(
                titleId = R.string.attachments_download,
                icon = Image("menu_edit_normal".imageUrl("Menu")),
                action = {
                    downloadAttachment(photoAttachmentInfo, index)
                })
    }

    /**
     * The deletion runs only inside the confirmation callback, so dismissing the alert leaves the
     * attachment in place.
     */
    private fun deleteActionItem(photoAttachmentInfo: PhotoAttachmentInfo): ActionItem {
        return ActionItem(
                titleId = R.string.attachments_delete,
                icon = Image("menu_edit_normal".imageUrl("Menu")),
                action = {
                    FxDeleteConfirmationAlert.show(getText(R.string.prompt_discard_attachment_title),
                            getText(R.string.prompt_discard_attachment)) {
                        deleteAttachment(photoAttachmentInfo)
                    }
                })
    }

    private fun markupActionItem(photoAttachmentInfo: PhotoAttachmentInfo): ActionItem  {
        return ActionItem(
                titleId = R.string.attachments_markup,
                icon = Image("menu_edit_normal".imageUrl("Menu")),
                action = {
                    showPhotoMarkupScreen(photoAttachmentInfo)
                })
    }

    private fun renameNotesActionItem(index: Int): ActionItem {
        return ActionItem(
                titleId = R.string.attachments_rename_notes,
                icon = Image("menu_edit_normal".imageUrl("Menu")),
                action = {
                    showAttachmentEditDialog(index)
                })
    }

    /**
     * The grid itself changes only when an AttachmentDownloadCompleteEvent arrives and
     * onAttachmentDownloadCompleteEvent rebuilds it.
     */
    private fun downloadAttachment(photoAttachmentInfo: PhotoAttachmentInfo, index: Int) {
        AttachmentData.downloadAttachment(photoAttachmentInfo, index)
    }

    /**
     * Opens markup on the attachment's file with an empty title, passing the attribute id only
     * when an attribute definition is present.
     */
    private fun showPhotoMarkupScreen(photoAttachmentInfo: PhotoAttachmentInfo) {
        Navigator.push(PhotoMarkupScreen(
                "",
                featureDetail,
                null,
                photoAttachmentInfo.file,
                isReadOnly(),
                customFieldData.attributeDefinition?.id))
    }

    private fun deleteAttachment(photoAttachmentInfo: PhotoAttachmentInfo) {
        // Flags this attribute in viewAttachmentsAddedMap before removing the attachment. The
        // cached list and grid are then refreshed from a fresh query.
        customFieldData.attributeDefinition.id?.let {
            FormCellUtils.viewAttachmentsAddedMap[it] = true
        }
        featureDetail.removeAttachment(photoAttachmentInfo)
        customFieldData.updateLastModifiedNanos()
        // Posted sticky, so subscribers that register later still receive the modification.
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
        viewAttachments = getViewAttachments(featureDetail)
        viewAttachments?.let { refreshAttachmentTile(it) }
    }

    private fun showAttachmentEditDialog(index: Int) {
        FxAttachmentsUtils.showEditAttachmentDialog(index,
                customFieldData,
                featureDetail,
                true)
    }

    /**
     * This screen's handler reads only featureDetail; the path, data and field values are not used
     * here.
     */
    class ViewAttachmentsUpdated(val featureDetail: FeatureDetail, val attachmentFilePath: String? = null, val attachmentData: AttachmentData? = null, val customFieldData: CustomFieldData? = null)

    @Subscribe(sticky = true)
    fun onViewAttachmentsUpdated(event: ViewAttachmentsUpdated) {
        /**
         * Removing the sticky event keeps it from being delivered again on the next register in
         * onResume.
         */
        EventBus.getDefault().removeStickyEvent(event)
        LogUtils.i("AttachedImagesGridScreen.onViewAttachmentsUpdated()")
        /**
         * Also replaces the cached list used by onResume.
         */
        viewAttachments = getViewAttachments(event.featureDetail)
        viewAttachments?.let { refreshAttachmentTile(it) }
    }

    /**
     * Filters by this screen's attribute id whichever featureDetail is passed; every call site
     * skips the grid rebuild when the result is null.
     */
    private fun getViewAttachments(featureDetail: FeatureDetail) = featureDetail.getAttachmentsFilteredByAttribute(customFieldData.attributeDefinition.id)

    /**
     * Non-sticky and delivered on the posting thread, so the re-query and rebuild are moved onto
     * the JavaFX application thread with Platform.runLater; the query uses the screen's own
     * featureDetail, not anything from the event.
     */
    @Subscribe
    fun onAttachmentDownloadCompleteEvent(event: AttachmentDownloadCompleteEvent) {
        Platform.runLater {
            viewAttachments = getViewAttachments(featureDetail)
            viewAttachments?.let { refreshAttachmentTile(it) }
        }
    }
}
