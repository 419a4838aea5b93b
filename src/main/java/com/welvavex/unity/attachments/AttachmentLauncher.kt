/*
 * Routes an attachment to a viewer. show dispatches on the attachment's type string. A photo is
 * pushed to the in-app ImagePreviewScreen through Navigator when it passes a signature-or-format
 * check; otherwise it goes to the desktop's default application. Videos and every other type go
 * straight to that desktop open. Nothing is stored between calls, so each call stands alone.
 */
package com.welvavex.unity.attachments

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.ui.Navigator
import java.util.Locale

object AttachmentLauncher {
    fun show(
        featureDetail: FeatureDetail,
        attachmentInfo: PhotoAttachmentInfo?,
        isReadOnly: Boolean,
        attachmentIndex: Int = Int.MIN_VALUE,
        customFieldData: CustomFieldData? = null
    ) {
        // A null attachment is ignored silently, with no log and no navigation.
        if (attachmentInfo == null) {
            return
        }

        // The match is exact and case-sensitive, so a type such as "Photo" falls to the else
        // branch and opens as a document.
        when (attachmentInfo.attachmentData.type) {
            "photo" -> showPhoto(featureDetail, attachmentInfo, isReadOnly, attachmentIndex, customFieldData)
            "video" -> showVideo(attachmentInfo)
            else -> showDocument(attachmentInfo)
        }
    }

    enum class ImageType {
        Photo,
        Signature,
    }

    private fun showPhoto(
        featureDetail: FeatureDetail,
        attachmentInfo: PhotoAttachmentInfo,
        isReadOnly: Boolean,
        attachmentIndex: Int,
        customFieldData: CustomFieldData?
    ) {
        // Get attachment file title. Use 'Untitled' if there is no file title.
        val attachmentTitle =
            AttachmentFile.getFileNameWithoutExtension(attachmentInfo.attachmentData.name) ?: "Untitled"
        // Signature status comes from the stored file name prefix, not from the type field.
        // Signatures skip the format checks below and always go to the preview screen.
        val imageType =
            if (attachmentInfo.attachmentData.attachmentFile.name.startsWith("sig_")) ImageType.Signature else ImageType.Photo
        when (imageType) {
            // Open signature image with internal viewer.
            ImageType.Signature -> Navigator.push(
                ImagePreviewScreen(
                    imageType,
                    featureDetail,
                    attachmentInfo,
                    isReadOnly,
                    attachmentTitle,
                    attachmentIndex,
                    customFieldData
                )
            )

            // Open photo with internal viewer if its extension or content type is supported.
            ImageType.Photo -> {
                // For example, "scan.jpeg" upper-cases to "JPEG" and counts as an image.
                val isImage = when (attachmentInfo.file.extension.uppercase(Locale.getDefault())) {
                    "JPG", "JPEG", "PNG", "GIF", "BMP" -> true
                    else -> false
                }

                val isImageByResp = when (attachmentInfo.attachmentData.attachmentFile.contentType) {
                    "image/jpeg", "image/png", "image/gif", "image/bitmap" -> true
                    else -> false
                }

                // Either check is enough: a ".dat" file whose content type is "image/png" still
                // previews. A "image/tiff" file with a ".tiff" extension fails both checks.
                if (isImage || isImageByResp) {
                    Navigator.push(
                        ImagePreviewScreen(
                            imageType,
                            featureDetail,
                            attachmentInfo,
                            isReadOnly,
                            attachmentTitle,
                            attachmentIndex,
                            customFieldData
                        )
                    )
                } else {
                    // For non-image types (e.g. PDF, ZIP, etc), open with the default system app.
                    showDocument(attachmentInfo)
                }
            }
        }
    }

    // A video, like a document, opens in the default system app.
    private fun showVideo(attachmentInfo: PhotoAttachmentInfo?) = showDocument(attachmentInfo)

    private fun showDocument(attachmentInfo: PhotoAttachmentInfo?) {
        // This guard is needed because showVideo forwards a nullable argument.
        attachmentInfo ?: return
        try {
            // Desktop.open can throw if desktop actions are unsupported, the file is missing, or
            // no application is associated. Every such exception is caught and logged at info
            // level, so the caller gets no failure signal.
            java.awt.Desktop.getDesktop().open(attachmentInfo.file)
        } catch (e: Exception) {
            LogUtils.i("No application is associated with the specified file for this operation.", e)
        }
    }
}
