/*
 * Builds the "add attachment" menu for a form or domain-item field and sends each chosen source
 * into the feature's attachment list. On Windows the camera option opens the system camera app and
 * a small always-on-top back-button window. When the main stage next gains focus, a listener takes
 * the newest jpg/mp4 saved under the user's picture folders since launch. File-chooser and camera
 * results both go through addPhoto, which copies the file, checks the type and size rules, then
 * hands off to addAttachment to register it, refresh the list view and post events. Map capture
 * instead pushes a screen whose callback posts a CreateGeometryEvent. The companion holds static
 * helpers for the edit dialog and popup and for choosing a thumbnail path by attachment type.
 */
package com.welvavex.unity.forms.attributetype

import android.widget.Toast
import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXPopup
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.db.DataStoreException
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.FileUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.attachments.AttachmentEditPopover
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.json.config.AttachmentConfig
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AttachedImagesGridScreen
import com.welvavex.unity.ui.appscreen.MapCaptureScreen
import com.welvavex.unity.ui.utils.FxBaseAlert
import com.welvavex.unity.util.MediaUtils
import com.welvavex.util.android.FileErrorCode

import java.io.File
import java.io.IOException
import java.util.Date

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Region
import javafx.stage.FileChooser
import javafx.stage.FileChooser.ExtensionFilter
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle

import org.greenrobot.eventbus.EventBus

/**
 * Util for rendering Attachments in Forms, Domain Items.
 */
class FxAttachmentsUtils(private val node: Node,
                         private val featureDetail: FeatureDetail,
                         private val customFieldData: CustomFieldData,
                         private val attachmentListView : JFXListView<PhotoAttachmentInfo>?,
                         private val isFormAttachments : Boolean = false) {

    //Floating "back" button window shown while the camera app is open.
    private var secondaryStage : Stage? = null;

    // used to pick most recent captured photos
    private var lastCameraLaunchTime: Long =  Date().time

    /**
     * Collects the actions in list order: camera only on Windows, then file system and map capture
     * on every platform. It then shows them as a popup anchored top-right on node.
     */
    fun showAddAttachmentsActions() {
            val actions: MutableList<ActionItem> = ArrayList()
            //show camera
            if (Platform.isWindows()) {
                val cameraAction = ActionItem(
                        null,
                        "Camera",
                        Image("add_related_domain_items".imageUrl("General")),
                        false
                ) {
                    // onPhoto only registers a focus listener and launches the camera, then
                    // returns; the photo is attached later, when the main stage regains focus.
                    onPhoto(customFieldData, featureDetail)
                }
                actions.add(cameraAction)
            }
            //show filesystem
            val fileSystemAction = ActionItem(
                    null, R.string.feature_attachment_source_file_system,
                    Image("add_related_domain_items".imageUrl("General")),
                    false
            ) {
                // showOpenDialog blocks until the chooser closes, so the timestamp and sticky
                // FormModifiedEvent below run after any chosen file has gone through addPhoto.
                onFileSystem(featureDetail)
                customFieldData.updateLastModifiedNanos()
                EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
            }
            actions.add(fileSystemAction)
            //Show map capture
            val mapCaptureAction = ActionItem(
                    null, R.string.feature_attachment_source_map,
                    Image("add_related_domain_items".imageUrl("General")),
                    false
            ) {
                //show map capture screen
                val value = customFieldData.value
                // A field value that is not a String reaches parseJsonGeometry as null through the
                // safe cast.
                val mapGeometry = MapGeometry.parseJsonGeometry(value as? String)
                val geometryType = featureDetail.featureInfo?.geometryType
                // A FieldTypePhotos field passes a null attribute id to the map screen; any other
                // field type passes its definition id.
                val attributeId = if (customFieldData.attributeDefinition.type == FieldType.FieldTypePhotos.name) null else customFieldData.attributeDefinition?.id
                // Nothing is attached here; the screen's callback posts the captured geometry and
                // its position points as a sticky CreateGeometryEvent for another handler.
                Navigator.push(MapCaptureScreen(featureDetail, mapGeometry, geometryType,
                        isReadOnly(), attributeId) { mg: MapGeometry?, points: List<BasePositionMetaData> ->
                    EventBus.getDefault()
                            .postSticky(CreateGeometryEvent(customFieldData, mg, points))
                })
            }
            actions.add(mapCaptureAction)

            //Set popup controls
            val popup = JFXPopup()
            val page = ActionOverflowPage(actions, popup)
            // The built page is cast to Region because setPopupContent takes a Region.
            val popupNode = page.buildNode(BuildContext()) as Region
            popup.setPopupContent(popupNode)
            popup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
    }

    /**
     * The listener is registered before the camera starts, so the first focus gain after leaving
     * for the camera app triggers the lookup.
     */
    private fun onPhoto(customFieldData: CustomFieldData, featureDetail: FeatureDetail) {
        //listen to the Navigator stage regarding modification, traverse and write video/images to attachment accordingly
        Navigator.stage.focusedProperty().addListener(object : ChangeListener<Boolean> {
            override fun changed(observable: ObservableValue<out Boolean>, oldValue: Boolean, newValue: Boolean) {
                // Only a false-to-true transition counts; the listener then removes itself, so
                // each camera session is handled once.
                if (!oldValue && newValue) {
                    // stage from false to true (gained focus)
                    Navigator.stage.focusedProperty().removeListener(this)
                    // lastCameraLaunchTime is read when focus returns, so it holds the value set
                    // just before openCamera. At most one file is returned, and it is attached
                    // only if one was found.
                    getPhotos(lastCameraLaunchTime, 1).run {
                        if (isNotEmpty()) {
                            addPhoto(featureDetail, first())
                        }
                    }
                    // These steps run even when no new photo was found, so the back-button window
                    // is always closed and its reference cleared.
                    customFieldData.updateLastModifiedNanos()
                    EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
                    secondaryStage?.scene?.window?.hide()
                    secondaryStage = null
                }
            }
        })
        // Any file modified before this instant is ignored by getPhotos, so older photos in the
        // camera folders are never picked.
        lastCameraLaunchTime = Date().time
        openCamera()
    }


    /**
     * Tries the candidate folder paths in order and returns the first non-empty result. Each path
     * component is a regex fully matched against directory names one level down. For example,
     * ["OneDrive.*", "Pictures"] yields home/OneDrive/Pictures and also home/OneDrive -
     * Work/Pictures.
     */
    private fun getPhotos(cameraLaunchTime: Long, maxPhotos: Int): List<File> {
        val userHome = System.getProperty("user.home")

        val paths = listOf(
                listOf("Pictures", "Camera Roll"),
                listOf("OneDrive.*", "Pictures", "Camera Roll"),
                listOf("OneDrive.*", "Pictures"),
                listOf("Pictures")
        )
        for (rawPathComponents in paths) {
            val pathComponents = rawPathComponents
            // Starting from the user's home directory, each component replaces the current
            // directory list with its matching children, so a missing folder leaves the list empty
            // and that path yields nothing.
            var dirs = listOf(File(userHome))
            for (dirNameRegex in pathComponents) {
                dirs = dirs.flatMap {
                    // walkTopDown includes the starting directory at depth 0, so a directory is
                    // kept if its own name matches the regex as well as its children.
                    it.walkTopDown().maxDepth(1).filter { file -> file.isDirectory && file.name.matches(Regex(dirNameRegex)) }.toList()
                }
            }
            for (targetFolder in dirs) {
                // Keeps only files with a jpg or mp4 extension (case-insensitive) that were
                // modified at or after the launch time, sorted newest first. With launch at 1000
                // and files at 900, 1200 and 1500, maxPhotos 1 gives the 1500 file.
                val newPhotos = targetFolder.walkTopDown()
                        .maxDepth(1)
                        .filter {
                            it.isFile &&
                                    (it.extension.lowercase() == "jpg" || it.extension.lowercase() == "mp4") &&
                                    it.lastModified() >= cameraLaunchTime
                        }
                        .sortedByDescending { it.lastModified() }
                        .take(maxPhotos)
                        .toList()

                LogUtils.i("Adding photos from [$targetFolder] found photos: ${newPhotos.size}")
                // An empty folder does not end the search; the loop moves on to the next matching
                // folder and then to the next candidate path.
                if (newPhotos.isNotEmpty()) {
                    return newPhotos
                }
            }
        }

        // In case neither folders exist or targetFolders contain no files, return an empty list
        return emptyList()
    }


    /**
     * Does nothing on other platforms; the camera action is only offered on Windows.
     */
    private fun openCamera() {
        if (Platform.isWindows()) {
            try {
                // The back-button window is shown before the camera launches. An IOException from
                // exec is only printed, and the window stays open until the main stage regains
                // focus.
                onLaunchTheBackButton()
                val runtime = Runtime.getRuntime()
                // The shell's start command opens the camera app through its URI scheme, and exec
                // returns without waiting for it.
                runtime.exec("cmd.exe /c start microsoft.windows.camera:")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Places a 100x80 transparent, always-on-top window 150 px from the right edge of the primary
     * screen's visual bounds and 50 px from the top. On a 1920-wide screen, x is 1770. Clicking it
     * focuses the main stage, which fires onPhoto's listener, and that listener hides this window.
     */
    private fun onLaunchTheBackButton() {
        val secondaryStage = Stage(StageStyle.TRANSPARENT)
        secondaryStage.width = 100.0
        secondaryStage.height = 80.0
        secondaryStage.x =
            javafx.stage.Screen.getPrimary().visualBounds.width.minus(150.0)
        secondaryStage.y = 50.0
        secondaryStage.isMaximized = false
        secondaryStage.isResizable = false
        secondaryStage.isAlwaysOnTop = true
        val rootNode = Button("Back to Unity")
        rootNode.onMouseClicked = EventHandler { Navigator.stage.requestFocus() }
        secondaryStage.scene = javafx.scene.Scene(rootNode)
        secondaryStage.show()
        // Stored in the field so the focus listener can hide it; the local variable of the same
        // name shadows the field until here.
        this.secondaryStage = secondaryStage
    }

    private fun onFileSystem(featureDetail: FeatureDetail) {
        val fileChooser = FileChooser().apply {
            title = getText(R.string.add_attachment_file)
            // The combined filter comes first, followed by one filter per format.
            extensionFilters.addAll(
                ExtensionFilter(
                    "All available formats",
                    "*.jpg",
                    "*.jpeg",
                    "*.gif",
                    "*.bmp",
                    "*.png",
                    "*.svg",
                    "*.mp4",
                    "*.pdf",
                    "*.ps",
                    "*.txt",
                    "*.doc",
                    "*.docx",
                    "*.xls",
                    "*.xlsx",
                    "*.html",
                    "*.htm",
                    "*.odt",
                    "*.rtf",
                    "*.rar",
                    "*.zip"
                ),
                ExtensionFilter("JPEG (*.jpg, *.jpeg)", "*.jpg", "*.jpeg"),
                ExtensionFilter("GIF (*.gif)", "*.gif"),
                ExtensionFilter("Bitmap (*.bmp)", "*.bmp"),
                ExtensionFilter("Portable Network Graphics (*.png)", "*.png"),
                ExtensionFilter("Scalable Vector Graphics (*.svg)", "*.svg"),
                ExtensionFilter("MP4 Video Files (*.mp4)", "*.mp4"),
                ExtensionFilter("Portable Document Format (*.pdf)", "*.pdf"),
                ExtensionFilter("Text File (*.txt)", "*.txt"),
                ExtensionFilter("PostScript (*.ps)", "*.ps"),
                ExtensionFilter("Microsoft Word Document (*.doc, *.docx)", "*.doc", "*.docx"),
                ExtensionFilter("Microsoft Excel Document (*.xls, *.xlsx)", "*.xls", "*.xlsx"),
                ExtensionFilter("HTML (*.html, *.htm)", "*.html", "*.htm"),
                ExtensionFilter("OpenDocument (*.odt)", "*.odt"),
                ExtensionFilter("Rich Text Format (*.rtf)", "*.rtf"),
                ExtensionFilter("RAR Archive (*.rar)", "*.rar"),
                ExtensionFilter("ZIP Archive (*.zip)", "*.zip")
            )
        }
        // A cancelled chooser returns null, so the method logs and returns without adding
        // anything.
        val filesData = fileChooser.showOpenDialog(Navigator.stage) ?:
        return LogUtils.w("Select from file chooser cancelled - no data returned")
        addPhoto(featureDetail, filesData)
    }

    /**
     * Resolves the form definition id and attribute id, copies the picked file to its attachment
     * location, then runs the type check and the size check before attaching. Each failure reports
     * to the user and stops.
     */
    private fun addPhoto(featureDetail: FeatureDetail, photoFile: File?) {
        // call white-listing logic here with file path.
        var formDefinitionId = -1L
        // Only FormDetail and DomainItemDetail carry a form definition id; any other detail keeps
        // -1 for the validation calls.
        if (featureDetail is FormDetail) {
            formDefinitionId = featureDetail.formDefinitionId
        } else if (featureDetail is DomainItemDetail) {
            formDefinitionId = featureDetail.formDefinitionId
        }

        var attributeId = customFieldData.attributeDefinition?.id
        // Form-level attachments are named without an attribute id, so they are not tied to this
        // field.
        if (isFormAttachments) {
            attributeId = null
        }
        val webFile = MediaUtils.newAttachmentFilename(
                MediaUtils.getAttachmentType(photoFile),
                photoFile?.extension,
                attributeId
        )
        // If the target file already exists, the copy is skipped and that existing file is
        // validated and attached. A failed copy logs, shows a toast and stops.
        if (!webFile.exists()) {
            val result = FileUtils.getInstance().copyFile(photoFile, webFile, true, null, null)
            if (result != FileErrorCode.SUCCESS) {
                LogUtils.w("Successful result from pick photo, unable to copy file: $photoFile : $result")
                (Platform.getInstance() as FxPlatform).showToast(R.string.failed_to_add_attachment, Toast.LENGTH_LONG)
                return
            }
        }

        val attachmentType = MediaUtils.getAttachmentType(webFile)
        // The type check runs first and the size check, using the copied file's length, runs only
        // if it passes. Either failure shows that check's own alert dialog on the UI thread via
        // foreground.
        val attachmentValidationResult = AttachmentConfig.canAddAttachment(
                attachmentType,
                formDefinitionId,
                featureDetail
        )
        if (attachmentValidationResult.isSuccess) {
            val attachmentSizeValidationResult = AttachmentConfig.canSaveAttachment(
                    attachmentType,
                    formDefinitionId,
                    webFile.length()
            )
            if (attachmentSizeValidationResult.isSuccess) {
                addAttachment(featureDetail, webFile, null)
            } else {
                Platform.getInstance().foreground {
                    BaseUiUtils.getInstance().show(
                            attachmentSizeValidationResult.alertDialog
                    )
                }
            }
        } else {
            Platform.getInstance().foreground {
                BaseUiUtils.getInstance().show(
                        attachmentValidationResult.alertDialog
                )
            }
        }
    }


    /**
     * Registers the file on the feature, persists it directly in read-only mode, then refreshes
     * the list view, the attachment grid screen and the shared "attachments added" map.
     */
    private fun addAttachment(
            featureDetail: FeatureDetail,
            webFile: File,
            attachmentTime: Long?
    ) {
        if (!webFile.exists()) {
            LogUtils.e("Cannot add new file '$webFile' - file does not exist")
            return
        }
        //check for duplicate attachment
        val newAttachment = featureDetail.addAttachment(webFile)
        // In read-only mode the new attachment is saved straight to the stored domain item. A save
        // failure is logged, a toast is shown and the list is not refreshed.
        if (isReadOnly() && newAttachment != null) {
            // If no stored domain item is found, nothing is saved and the method continues to the
            // refresh steps.
            val item = DomainItem.findById(featureDetail.id)
            //in read-only mode, save the attachment to the domain item directly
            item?.run {
                try {
                    saveAttachment(newAttachment.attachmentData, true)
                }catch (e: DataStoreException){
                    LogUtils.e("Saving attachment ${newAttachment.file} in Read-Only mode failed!")
                    (Platform.getInstance() as FxPlatform).showToast(R.string.failed_to_add_attachment, Toast.LENGTH_LONG)
                    return
                }
            }
        }
        if (newAttachment == null) {
            LogUtils.w("Cannot add new attachment with duplicate file '$webFile'")
            getText(R.string.er_attachment_duplicate_title)
            getText(R.string.er_attachment_duplicate)
            return
        }
        // The list view is reset to the full attachment list, and its preferred height grows with
        // the item count. With 3 attachments, the height is 3 × ITEM_HEIGHT + 10.
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
        attachmentListView?.apply {
            items.setAll(featureDetail.attachments)
            /**Add 10 more pixels */
            prefHeight = (featureDetail.attachments.size * AttachmentItemCell.ITEM_HEIGHT) + 10
        }
        // The grid screen is told about the change only when the navigator currently holds an
        // AttachedImagesGridScreen.
        val curNode = Navigator.find { screen -> screen is AttachedImagesGridScreen }
        val matchingNodes = curNode as? AttachedImagesGridScreen
        if(matchingNodes != null) EventBus.getDefault().postSticky(AttachedImagesGridScreen.ViewAttachmentsUpdated(featureDetail))
        // Records in the shared map, keyed by the field's attribute definition id, that
        // attachments were added for this field; this happens for form-level attachments too.
        FormCellUtils.viewAttachmentsAddedMap.put(customFieldData.attributeDefinition.id, true)
    }

    companion object {
        fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
            return "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"
        }

        /**
         * Shows the edit popover in a modeless alert over the navigator stage. onCreate is called
         * after the node is built and before the alert is shown, and clicking the overlay closes
         * the alert.
         */
        fun showEditAttachmentDialog(attachmentIndex: Int, customFieldData: CustomFieldData, featureDetail: FeatureDetail, disableAttachmentRename : Boolean = false) {
            val alert = FxBaseAlert(NavigatorState.stage)
            val attachmentsEditPopover = AttachmentEditPopover(customFieldData, featureDetail, attachmentIndex, null, alert, disableAttachmentRename)
            alert.setContent(attachmentsEditPopover.buildNode(BuildContext()))
            attachmentsEditPopover.onCreate()
            alert.initModality(Modality.NONE)
            alert.animation = JFXAlertAnimation.BOTTOM_ANIMATION
            alert.isOverlayClose = true
            alert.show()
        }

        /**
         * Popup variant of the editor, anchored top-right on node; the popover receives the popup
         * instead of an alert.
         */
        fun showEditAttachmentPopup(node: Node, attachmentIndex: Int, customFieldData: CustomFieldData, featureDetail: FeatureDetail) {
                //Show popup controls
                val popup = JFXPopup()
                val attachmentsEditPopover = AttachmentEditPopover(customFieldData, featureDetail, attachmentIndex, popup)
                val popupNode: Node = attachmentsEditPopover.buildNode(BuildContext())
                popup.setPopupContent(popupNode as javafx.scene.layout.Region)
            popup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
        }

        /**
         * A non-empty attachmentImagePath overrides the path derived from the attachment type. The
         * image is scaled to the requested 50x50 by default, keeps its aspect ratio and uses
         * smooth filtering.
         */
        fun getAttachmentImageView(
                photoAttachmentInfo: PhotoAttachmentInfo?,
                requestedWidth: Double = 50.0,
                requestedHeight: Double = 50.0,
                preserveRatio: Boolean = true,
                attachmentImagePath: String = ""
        ): ImageView {
            val imagePath = if (attachmentImagePath.isNotEmpty()) {
                attachmentImagePath
            } else {
                getAttachmentImagePath(photoAttachmentInfo)
            }

            //Image filePath
            val image = Image(
                    imagePath,
                    requestedWidth,
                    requestedHeight,
                    preserveRatio,
                    true)
            return ImageView(image)
        }

        /**
         * Maps the attachment type to an icon path and starts from the generic file icon; a null
         * argument throws at the !! dereference.
         */
        fun getAttachmentImagePath(photoAttachmentInfo: PhotoAttachmentInfo?): String {
            val attachmentXcassetName = "Attachment"
            val  attachmentType = photoAttachmentInfo!!.attachmentData.getAttachmentType()
            var attachmentImagePath = "ic_file_other".imageUrl(attachmentXcassetName)
            when (attachmentType) {
                AttachmentData.AttachmentType.DOCUMENT -> {
                    attachmentImagePath = "ic_file_document".imageUrl(attachmentXcassetName)
                }
                AttachmentData.AttachmentType.SPREADSHEET -> {
                    attachmentImagePath = "ic_file_spreadsheet".imageUrl(attachmentXcassetName)
                }
                AttachmentData.AttachmentType.PRESENTATION -> {
                    attachmentImagePath = "ic_file_presentation".imageUrl(attachmentXcassetName)
                }
                AttachmentData.AttachmentType.AUDIO -> {
                    attachmentImagePath = "ic_file_audio".imageUrl(attachmentXcassetName)
                }
                AttachmentData.AttachmentType.PDF -> {
                    attachmentImagePath = "ic_file_pdf".imageUrl(attachmentXcassetName)
                }
                AttachmentData.AttachmentType.ARCHIVE -> {
                    attachmentImagePath = "ic_file_archive".imageUrl(attachmentXcassetName)
                }
                AttachmentData.AttachmentType.FILE -> {
                    attachmentImagePath = "ic_file_other".imageUrl(attachmentXcassetName)
                }

                // Photos get the file's own URI so the thumbnail shows the image itself, but only
                // for the listed extensions.
                AttachmentData.AttachmentType.PHOTO -> {
                    //Get file extension, we need read and display only known extension
                    //Supported attachments files
                    // .bmp, .gif, .jpeg, .jpg, .png
                    val fileType = photoAttachmentInfo.file.extension.toUpperCase()
                    when (fileType) {
                        "BMP", "GIF", "JPG", "PNG", "JPEG" -> {
                            attachmentImagePath = File(photoAttachmentInfo.file.absolutePath).toURI().toString()
                        }
                        else -> {
                            attachmentImagePath = "ic_file_other".imageUrl(attachmentXcassetName)
                        }
                    }
                }

                // Videos are never rendered as thumbnails and always use the generic file icon.
                AttachmentData.AttachmentType.VIDEO -> {
                    attachmentImagePath = "ic_file_other".imageUrl(attachmentXcassetName)
                }
            }
            return attachmentImagePath
        }
    }
}
