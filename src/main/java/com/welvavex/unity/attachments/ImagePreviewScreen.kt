/*
 * Shows one photo or signature attachment of a feature full-screen, with a toolbar of delete,
 * markup and edit actions when the screen is not read-only. _buildNode loads the image scaled to
 * the primary screen's visual bounds, places it in a black VBox at the centre of a BorderPane and
 * puts the toolbar on top. The screen is registered on the default EventBus between onResume and
 * onPause, so sticky ViewAttachmentsUpdated events reach it only while it is active; they reload
 * the image and rebuild the toolbar. Deleting removes the attachment from featureDetail, pops the
 * screen and posts sticky update events.
 */
package com.welvavex.unity.attachments

import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.R
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.attributetype.FxAttachmentsUtils
import com.welvavex.unity.forms.attributetype.isReadOnly as isFormReadOnly
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AttachedImagesGridScreen
import com.welvavex.unity.ui.appscreen.PhotoMarkupScreen
import com.welvavex.unity.ui.utils.FxDeleteConfirmationAlert
import com.welvavex.unity.ui.utils.ImageViewer
import com.welvavex.unity.util.MediaUtils
import com.welvavex.unity.util.getText
import java.io.File
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.geometry.Rectangle2D
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The edit action does nothing unless attachmentIndex is non-negative and customFieldData is
 * given, so the Int.MIN_VALUE default turns edit off.
 */
class ImagePreviewScreen(
        private val imageType: AttachmentLauncher.ImageType,
        val featureDetail: FeatureDetail,
        private val attachmentInfo: PhotoAttachmentInfo,
        private val isReadOnly: Boolean,
        private val title: String = "",
        private val attachmentIndex: Int = Int.MIN_VALUE,
        private val customFieldData: CustomFieldData? = null
    ) : Screen() {

    /**
     * Computed once at construction; later image changes arrive as file paths in
     * ViewAttachmentsUpdated events instead.
     */
    val imagePath = MediaUtils.getRelativePathForAttachments(attachmentInfo)

    private lateinit var root: Parent
    /**
     * Set by loadImage to the ImageView built for a non-photo attachment.
     */
    private var signature: ImageView? = null
    /**
     * Guards registration, because greenrobot EventBus throws if the same subscriber is registered
     * twice.
     */
    private var subscribed = false

    fun String.imageUrl(xcassetName: String, nameSuffix:String = "@2x"):String{
        return "Images/${xcassetName}.xcassets/$this.imageset/$this${nameSuffix}.png"
    }

    override fun onResume() {
        // A destroyed screen must not register again and keep receiving events.
        if (destroyed) {
            return
        }
        if (!subscribed) {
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

    override fun onCreate() {
    }

    override fun _buildNode(context: BuildContext): Node {
        // root must be assigned first, because loadImage binds the non-photo view's size to root
        // and updateNavigationToolbar reads root.
        root = BorderPane()
        val imageAndBounds = loadImageFromFile(imagePath)
        val image = imageAndBounds.first
        val bounds = imageAndBounds.second
        imagePreviewBox = VBox()
        // Caps the preview at the screen's visual bounds, so the box never grows past the usable
        // screen area.
        imagePreviewBox?.setMaxSize(bounds.maxX, bounds.maxY)
        imagePreviewBox?.setBackgroundColor(Colors.black)
        imagePreviewBox?.let{imagePreview ->
            loadImage(imagePreview,image,bounds)
        }
        (root as BorderPane).center = imagePreviewBox
        updateNavigationToolbar(title)
        return root

    }

    /**
     * Returns an empty list when read-only; otherwise delete is always offered, and markup and
     * edit only for photos, in the order they are added.
     */
    private fun getNavigationBarMenuItems():List<ActionItem> {
        val actionList = arrayListOf<ActionItem>()

        if(!isReadOnly) {
            val deleteAction = ActionItem(titleId = R.string.attachments_delete,
                icon = Image("attachment_delete_white".imageUrl("General")),
                action = {
                    FxDeleteConfirmationAlert.show(alertTitle = getText(R.string.prompt_discard_attachment_title), alertMessage = getText(R.string.prompt_discard_attachment)){
                        // Runs only after the user confirms in the alert.
                        deleteAttachment()
                    }
                })
            val markupAction = ActionItem(titleId = R.string.attachments_markup,
                icon = Image("photo_markup_white".imageUrl("General")),
                action = {
                    LogUtils.i("Markup Button pressed")
                    val attributeId = customFieldData?.attributeDefinition?.id
                    Navigator.push(PhotoMarkupScreen("",
                        featureDetail,
                        null,
                        attachmentInfo.file,
                        isFormReadOnly(),
                        attributeId))
                })
            val editAction = ActionItem(titleId = R.string.nav_edit,
                icon = Image("menu_edit_normal".imageUrl("Menu")),
                action = {
                    LogUtils.i("Edit Button pressed")
                    if (attachmentIndex >= 0) {
                        customFieldData?.let{customField->
                            FxAttachmentsUtils.showEditAttachmentDialog(attachmentIndex, customField, featureDetail, true)
                        }
                    }
                })
            actionList.add(deleteAction)
            if(imageType == AttachmentLauncher.ImageType.Photo) {
                actionList.add(markupAction)
                actionList.add(editAction)
            }
        }
        return actionList
    }

    /**
     * Builds a new toolbar on each call and replaces root's top; min, max and pref heights are all
     * pinned so the bar keeps exactly navBarHeight.
     */
    private fun updateNavigationToolbar(navBarTitle: String, navBarHeight:Double = 48.0) {
        if (root is BorderPane) {
            val leftArrow = true
            val attachmentNavToolbar = NavigationToolbar(navBarTitle, false, leftArrow, actions = getNavigationBarMenuItems())
            val toolbar = attachmentNavToolbar.buildNode(BuildContext()) as BorderPane
            toolbar.minHeight = navBarHeight
            toolbar.maxHeight = navBarHeight
            toolbar.prefHeight = navBarHeight
            (root as BorderPane).top = toolbar
        }
    }

    private fun loadImage(imagePreviewBox:VBox,  image:Image, bounds: Rectangle2D){
        if (imageType == AttachmentLauncher.ImageType.Photo) {
            imagePreviewBox.children
                .add(ImageViewer(image).apply {
                    val zoomHeight = 70.0
                    // The image is shrunk so it fits under a 70-pixel allowance for the toolbar,
                    // for example (1040 - 70) / 1940 = 0.5. A ratio of 1 or more zooms to 1.0, so
                    // the image is never enlarged.
                    val percentage = (bounds.height - zoomHeight) / image.height
                    if (percentage < 1) {
                        zoom(percentage, Point2D(0.0, 0.0))
                    } else {
                        zoom(1.0, Point2D.ZERO)
                    }
                    // Half the spare width centres the view, for example 1920 / 2 - 1200 / 2 =
                    // 360.
                    val offset = (bounds.width / 2 - (boundsInLocal.width / 2))
                    translateX = if (offset >= 0) offset else -2 * offset
                })
        } else {
            // Signatures load the original file at full size, and their fit size follows root,
            // keeping the aspect ratio as the window resizes.
            imagePreviewBox.children.add(ImageView(Image(File(attachmentInfo.file.absolutePath).toURI().toString())).apply {
                signature = this
                fitWidthProperty().bind((root as BorderPane).widthProperty())
                fitHeightProperty().bind((root as BorderPane).heightProperty())
                imagePreviewBox.alignment = Pos.CENTER
                isCache = true
                isPreserveRatio = true
            })
        }
    }

    private fun loadImageFromFile(imagePath: String):Pair<Image, Rectangle2D> {
        val bounds = javafx.stage.Screen.getPrimary().visualBounds
        // The requested height of 0 with preserveRatio true lets the height follow the aspect
        // ratio, so a 4000x3000 file on a 1920-wide screen loads at 1920x1440, smoothed.
        val image = Image(
                File(imagePath).toURI().toString(),
                bounds.width,
                0.0,
                true,
                true
        )
        return Pair(image,bounds)
    }

    private fun deleteAttachment() {
        // Any other image type removes nothing, but the screen is still popped and the events are
        // still posted.
        if (imageType == AttachmentLauncher.ImageType.Photo) {
            featureDetail.removeAttachment(attachmentInfo)
        } else if (imageType == AttachmentLauncher.ImageType.Signature) {
            featureDetail.removeSignature(attachmentInfo)
        }
        // Popping first makes visibleScreen report the screen underneath, so the grid event is
        // posted only when the grid is revealed.
        Navigator.pop()
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
        if(Navigator.visibleScreen() is AttachedImagesGridScreen){
            EventBus.getDefault().postSticky(AttachedImagesGridScreen.ViewAttachmentsUpdated(featureDetail = featureDetail))
        }
    }

    /**
     * Stays null until _buildNode runs; the event handler skips the reload while it is null.
     */
    private var imagePreviewBox:VBox? = null

    @Subscribe(sticky = true)
    fun onViewAttachmentsUpdated(event: AttachedImagesGridScreen.ViewAttachmentsUpdated) {
        // Removing the sticky event stops it from being delivered again when this screen registers
        // again in onResume.
        EventBus.getDefault().removeStickyEvent(event)
        LogUtils.i("ImagePreviewScreen.onViewAttachmentsUpdated()")
        event.attachmentFilePath?.let { attachmentFilePath ->
            val imageAndBounds = loadImageFromFile(attachmentFilePath)
            val image = imageAndBounds.first
            val bounds = imageAndBounds.second
            imagePreviewBox?.let{imagePreview->
                imagePreview.children.clear()
                loadImage(imagePreview,image,bounds)
            }
        }
        event.attachmentData?.let { attachmentData ->
            //update navbar
            val navBarTitle = AttachmentFile.getFileNameWithoutExtension(attachmentData.name) ?: "Untitled"
            val additionalHeight:Double = if(attachmentData.description.isNullOrEmpty()) 0.0 else 10.0
            val navBarHeight = 48.0 + additionalHeight
            val descriptionText = attachmentData.description ?: ""
            updateNavigationToolbar("$navBarTitle\n$descriptionText", navBarHeight)
        }
    }
}
