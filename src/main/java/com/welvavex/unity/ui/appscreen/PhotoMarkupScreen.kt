/*
 * Shows a photo on a drawing canvas with a colour picker, an undo button and a toolbar Save action
 * that calls the canvas's save. Saved results come back as a sticky MarkupSavedEvent on EventBus,
 * which this screen receives only while it is subscribed, between onResume and onPause. The
 * handler closes the screen. It then either marks an existing attachment for resync or copies the
 * new file into an attachment location, checks it against AttachmentConfig and adds it to the
 * feature. Both paths then post a sticky FormModifiedEvent and, if an attachments grid or preview
 * is showing, a ViewAttachmentsUpdated event.
 */
package com.welvavex.unity.ui.appscreen

import android.widget.Toast
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.db.DataStoreException
import com.welvavex.common.util.FileUtils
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
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.attachments.ImagePreviewScreen
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.json.config.AttachmentConfig
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.bars.StatusBar
import com.welvavex.unity.util.MediaUtils
import com.welvavex.util.android.FileErrorCode
import java.io.File
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.Rectangle2D
import javafx.scene.Node
import javafx.scene.control.ColorPicker
import javafx.scene.image.Image
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BorderPane
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * A non-null existingAttachmentFile means an attachment already on disk is being edited and is
 * loaded from that file, otherwise image is used. isReadOnly makes new attachments save straight
 * through the DomainItem, and a non-null attributeId sets a flag in
 * FormCellUtils.viewAttachmentsAddedMap.
 */
class PhotoMarkupScreen(
        private var title: String? = "",
        private var featureDetail: FeatureDetail?,
        private var image: Image?,
        private var existingAttachmentFile: File?,
        private val isReadOnly: Boolean,
        val attributeId : Long? = null) : Screen() {
    /**
     * isExistingFIle picks the handler's path: true updates the attachment record matched by file
     * path, false copies the file and adds it as a new attachment.
     */
    class MarkupSavedEvent(val featureDetail: FeatureDetail?, val file: File,val isExistingFIle: Boolean)
    /**
     * Assigned only in _buildNode, so the Save action and undo button must not fire before the
     * node is built.
     */
    private lateinit var markupCanvas: PhotoMarkUpCanvas

    private var statusBar: StatusBar? = null
    /**
     * Keeps register and unregister paired, because EventBus throws when the same subscriber is
     * registered twice.
     */
    private var subscribed = false
    /**
     * Built at construction, but the lambda reads markupCanvas only when tapped, after _buildNode
     * has run.
     */
    private val actions =
            listOf(
                    ActionItem(
                            title = getText(R.string.save),
                            icon = Image("tick".imageUrl("General")),
                            action = { markupCanvas.saveCanvas() })
            )

    override fun onResume() {
        // A destroyed screen returns before resubscribing, so it never handles later save events.
        if (destroyed) return
        super.onResume()

        if (!subscribed) {
            // Registering delivers any sticky MarkupSavedEvent that is already posted straight
            // away.
            EventBus.getDefault().register(this)
            subscribed = true
        }
    }

    override fun onPause() {
        if (subscribed) {
            EventBus.getDefault().unregister(this)
            subscribed = false
        }
    }

    override fun onDestroy() {
        statusBar?.onDestroy()
        super.onDestroy()
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String =
        "Images/$xcassetName.xcassets/${this}.imageset/${this}$nameSuffix.png"


    override fun _buildNode(context: BuildContext): Node {
        val borderPane = BorderPane()
        // The usable desktop area of the primary monitor, without taskbars, caps the size of the
        // image and the canvas.
        val makeUpImageBounds =  javafx.stage.Screen.getPrimary().visualBounds
        val markUpBaseImage = if(existingAttachmentFile!=null){
            // Loads the existing file scaled to fit the screen width and the height minus 70,
            // keeping its aspect ratio and without smoothing.
            Image(existingAttachmentFile!!.toURI().toString(), makeUpImageBounds!!.width, makeUpImageBounds.height -70, true, false);
        }else{
            image
        }
        // The canvas takes the smaller of screen and image in each dimension, so a smaller image
        // is never stretched.
        val canvasBounds = getCanvasBounds(makeUpImageBounds, markUpBaseImage)
        markupCanvas = PhotoMarkUpCanvas(canvasBounds.first, canvasBounds.second, markUpBaseImage, featureDetail , existingAttachmentFile, attributeId)

        borderPane.top = NavigationToolbar(title ?: "", false, true, false, Colors.navigationToolbarColor, Colors.white, 0, 0, actions).buildNode(context = context)
        val centerPane = StackPane()
        centerPane.alignment = Alignment.topLeft
        StackPane.setAlignment(markupCanvas, Pos.CENTER)
        var topCenter = BorderPane()
        with(topCenter){
            maxHeight = 40.0
            maxWidth =  170.0
        }
        // This later setting is the one in effect, so the control bar sits top-left over the
        // centred canvas.
        centerPane.alignment = Pos.TOP_LEFT
        topCenter.padding = EdgeInsets.only(8.0, 0.0, 8.0, 0.0)
        // A half-transparent black backing with slightly rounded corners keeps the white undo text
        // readable over the photo.
        topCenter.background=Background(BackgroundFill(Color.web("#000000", 0.5), CornerRadii(3.0), Insets(3.0)))
        val colorPicker = ColorPicker()
        colorPicker.style="-fx-color-label-visible: false ;"
        BorderPane.setMargin(colorPicker,EdgeInsets.only(0.0, 8.0, 0.0, 0.0))
        // Red is pushed to the canvas once at build time, because setOnAction fires only on later
        // user changes.
        colorPicker.value = Color.RED
        markupCanvas.setColor(colorPicker.value)
        colorPicker.setOnAction {
            markupCanvas.setColor(colorPicker.value )
        }
        topCenter.left = colorPicker
        val undoImage = Icon(icon = Icons.undo, size = "24", color = Colors.white)
        val undoButton = RaisedButton()
        undoButton.text = (Platform.getInstance() as FxPlatform).getString(R.string.map_undo)
        undoButton.setTextColor(Colors.white)
        undoButton.padding=EdgeInsets.all(8.0)
        undoButton.graphic=undoImage
        undoButton.setOnAction { markupCanvas.undo() }
        topCenter.right = undoButton


        centerPane.children.addAll(markupCanvas, topCenter)

        borderPane.center = centerPane
        return borderPane
    }

    /**
     * With a 1920×1040 visual area and a 4000×3000 image the result is (1920, 1040), and an
     * 800×600 image gives (800, 600). A null image throws at the !! assertion.
     */
    private fun getCanvasBounds(
            makeUpImageBounds: Rectangle2D,
            markUpBaseImage: Image?
    ): Pair<Double, Double> {
        val canvasX =
                if (makeUpImageBounds.width < markUpBaseImage!!.width) makeUpImageBounds.width
                else markUpBaseImage.width
        val canvasY =
                if (makeUpImageBounds.height < markUpBaseImage.height) makeUpImageBounds.height
                else markUpBaseImage.height
        return Pair(canvasX, canvasY)
    }

    /**
     * The sticky event is removed first so it is not delivered again on the next registration. If
     * another screen is on top, the event is dropped and nothing is saved to the feature.
     */
    @Subscribe(sticky = true)
    fun onMarkupImageSaved(event: MarkupSavedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        LogUtils.i("PhotoMarkupScreen.onMarkupImageSaved()")

        if (Navigator.visibleScreen() is PhotoMarkupScreen) {
            // Popping before updating means updateViewAttachments sees the screen underneath, such
            // as the grid or the preview.
            Navigator.pop() //pop markup screen
            if(event.isExistingFIle){
                updateExistingAttachment(event)
            }else{
                addPhoto(event.featureDetail, event.file)
            }

        }
    }

    /**
     * The saved file is matched to its AttachmentFile by absolute path. If no match is found, only
     * the modified event and the view refresh happen.
     */
    private fun updateExistingAttachment(event:MarkupSavedEvent){
        val markedUpAttachmentFile = AttachmentFile.findByFilename(event.file.absolutePath)
        if (markedUpAttachmentFile != null) {
            //update modified date for existing attachment so it could be synced again
            markedUpAttachmentFile.setModified()
            markedUpAttachmentFile.size = event.file.length()
            // Marking the record RESYNC_REQUIRED, together with the new size, flags the edited
            // file for upload again.
            markedUpAttachmentFile.setDownloaded(AttachmentData.SyncStatus.RESYNC_REQUIRED)
            val fileData = AttachmentData.findByGlobalId(markedUpAttachmentFile.globalId)
            fileData?.setModified()
            if(featureDetail is DomainItemDetail || featureDetail is FormDetail){
                // For form and domain item details, each attachment whose data points to the same
                // file global id gets a new modified date, so the owning record is seen as changed
                // too.
                featureDetail?.attachments?.forEachIndexed { index, it ->
                    val photo = it as PhotoAttachmentInfo
                    if(photo.attachmentData.fileGlobalId == markedUpAttachmentFile.globalId){
                        val attachment = featureDetail?.getAttachment(index)
                        attachment?.attachmentData?.setModified()
                    }
                }
            }
        }
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
       // Throws if the event carries no featureDetail.
       updateViewAttachments(event.featureDetail!! , event.file.absolutePath)
    }
    /**
     * Sets the view-attachments flag for the attribute, if there is one. The update is posted only
     * when a grid or preview is the visible screen, and it is sticky so that screen can collect it
     * once it subscribes.
     */
    private fun updateViewAttachments(featureDetail: FeatureDetail?, attachmentFilePath: String?) {
        if(attributeId!=null)
            FormCellUtils.viewAttachmentsAddedMap[attributeId] = true

        val visibleScreen = Navigator.visibleScreen()
        if (visibleScreen is AttachedImagesGridScreen || visibleScreen is ImagePreviewScreen)
            EventBus.getDefault().postSticky(
                AttachedImagesGridScreen.ViewAttachmentsUpdated(featureDetail!!, attachmentFilePath)
            )
    }

    private fun addPhoto(featureDetail: FeatureDetail?, file: File?) {
        // Stays -1 when the detail is neither a form nor a domain item, and that value is what the
        // AttachmentConfig checks receive.
        var formDefinitionId = -1L
        if (featureDetail is FormDetail) {
            formDefinitionId = featureDetail.formDefinitionId
        } else if (featureDetail is DomainItemDetail) {
            formDefinitionId = featureDetail.formDefinitionId
        }

        val target = MediaUtils.newAttachmentFilename(MediaUtils.getAttachmentType(file), file?.extension, attributeId)
        // The file is copied only if the new target does not exist yet. A failed copy logs the
        // status, shows a toast and adds nothing.
        if (!target.exists()) {
            val status = FileUtils.getInstance().copyFile(file, target, true, null, null)
            if (status !== FileErrorCode.SUCCESS) {
                LogUtils.w("Successful result from pick photo, unable to copy file: $file : $status")
                (Platform.getInstance() as FxPlatform).showToast(R.string.failed_to_add_attachment, Toast.LENGTH_LONG)
                return
            }

        }
        val expectedType = MediaUtils.getAttachmentType(target)

        // Checks first whether this type can be added to the feature, then whether the copied
        // file's size can be saved. Either failure shows its dialog on the UI thread and stops.
        val canAddAttachment = AttachmentConfig.canAddAttachment(expectedType, formDefinitionId, featureDetail)
        if (!canAddAttachment.isSuccess) {
            Platform.getInstance().foreground { BaseUiUtils.getInstance().show(canAddAttachment.alertDialog) }
            return
        }

        val canSaveAttachment = AttachmentConfig.canSaveAttachment(expectedType, formDefinitionId, target.length())
        if (!canSaveAttachment.isSuccess) {
            Platform.getInstance().foreground { BaseUiUtils.getInstance().show(canSaveAttachment.alertDialog) }
            return
        }

        addAttachment(featureDetail, target, null)
    }
    private fun addAttachment(featureDetail: FeatureDetail?, file: File, attributeId: Long?) {
        if (!file.exists()) {
            LogUtils.e("Cannot add new file '$file' - file does not exist")
            return
        }

        // A null result is treated below as a duplicate file.
        val attachment = featureDetail?.addAttachment(file)
        // In read-only mode the attachment is saved straight through the DomainItem. A
        // DataStoreException is logged, a toast is shown and the flow stops.
        if (isReadOnly && featureDetail!=null) {
            val id = featureDetail.id
            val domainItem = DomainItem.findById(id)
            try {
                domainItem?.saveAttachment(attachment?.getAttachmentData(), true)
            } catch (e: DataStoreException) {
                LogUtils.e("Saving attachment " + attachment?.file + " in Read-Only mode failed!")
                (Platform.getInstance() as FxPlatform).showToast(R.string.failed_to_add_attachment, Toast.LENGTH_LONG)
                return
            }

        }
        if (attachment == null) {
            LogUtils.w("Cannot add new attachment with duplicate file '$file'")
            val error_duplicate = getText(R.string.er_attachment_duplicate)
            (Platform.getInstance() as FxPlatform).showToast(error_duplicate, Toast.LENGTH_LONG)
            return
        }

        // Only a successful add marks the form modified and refreshes any open attachment views
        // with the new file's path.
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
        val attachmentFilePath = attachment.getFile()?.getAbsolutePath()
        updateViewAttachments(featureDetail,attachmentFilePath)
    }

}
