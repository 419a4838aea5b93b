/*
 * Exercises attachments on an audit form in the running program. Each test starts its own audit
 * through FormJobsTest's helpers and adds a picture the way the file picker's result would. One
 * test saves and syncs the form and checks the upload against the server's download. Another
 * exercises the attachment menu's View, Markup, Rename and Delete entries, and a third checks that
 * a photo deleted from a field's grid does not reappear. Scene reads and changes go through
 * TestApp.onFx and waitFor, because JavaFX nodes belong to its thread.
 */
package com.welvavex.unity.attachments

import com.welvavex.unity.TestApp
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.forms.FormJobsTest.Companion.click
import com.welvavex.unity.forms.FormJobsTest.Companion.field
import com.welvavex.unity.forms.FormJobsTest.Companion.nodes
import com.welvavex.unity.forms.FormJobsTest.Companion.page
import com.welvavex.unity.forms.FormJobsTest.Companion.press
import com.welvavex.unity.forms.FormJobsTest.Companion.saveAudit
import com.welvavex.unity.forms.FormJobsTest.Companion.shows
import com.welvavex.unity.forms.FormJobsTest.Companion.startAudit
import com.welvavex.unity.forms.FormJobsTest.Companion.sync
import com.welvavex.unity.forms.attributetype.AttachmentItemCell
import com.welvavex.unity.forms.attributetype.FxAttachmentsUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AttachedImagesGridScreen
import com.welvavex.unity.ui.appscreen.PhotoMarkupScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen
import javafx.application.Platform
import javafx.scene.control.ButtonBase
import javafx.scene.control.TextInputControl
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.TilePane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URL
import java.nio.file.Files

/** Attachments of a form, added from a file and sent on sync, then handled. */
class AttachmentJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    /** A small PNG picture, as a user would pick one. */
    private fun picture(): File = File.createTempFile("site", ".png").apply {
        // A 40 by 30 RGB image, black because its pixels start at zero, is written as PNG into the
        // temp file, which is the receiver of apply.
        val image = java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(image, "png", this)
    }

    /** Adds the file to the form's photos as "From file" does once the file chooser returns it. */
    private fun addFromFile(form: AssetDetailScreen, file: File) {
        // The photos field is on the Sign-off page, so that page is shown before field looks it
        // up.
        page("Sign-off")
        val photos = field("photos")
        TestApp.onFx {
            val utils = FxAttachmentsUtils(Region(), form.formManager.featureDetail, photos, null, true)
            // addPhoto is private, so it is reached by reflection with its exact parameter types
            // and is called on the JavaFX thread.
            FxAttachmentsUtils::class.java.getDeclaredMethod("addPhoto", com.welvavex.unity.data.FeatureDetail::class.java, File::class.java)
                .apply { isAccessible = true }.invoke(utils, form.formManager.featureDetail, file)
        }
        // The attachment may not be on the detail when addPhoto returns, so the test waits until
        // the form's detail holds exactly one.
        TestApp.waitFor { form.formManager.featureDetail.attachments.size == 1 }
    }

    /** Opens the overflow menu of the form's first attachment and picks the entry. */
    private fun attachmentMenu(entry: String) {
        // If a dialog showing Download is open, it is cancelled first so that the menu press below
        // reaches the attachment list.
        if (TestApp.onFx { shows("Download") }) press("Cancel")
        TestApp.waitFor { nodes().any { it is AttachmentItemCell && it.item != null } }
        // The last button inside the first filled attachment cell is taken as its overflow menu
        // button.
        val menu = TestApp.onFx { TestApp.nodes(nodes().first { it is AttachmentItemCell && it.item != null }).last { it is ButtonBase } as ButtonBase }
        // Queued without waiting for it, so press can look for the entry while the menu is
        // opening.
        Platform.runLater { menu.fire() }
        press(entry)
    }

    @Test
    fun addAFileAttachmentAndSendItOnSync() {
        val form = startAudit()
        val file = picture()
        addFromFile(form, file)
        val saved = saveAudit(form, "Depot 11")
        // single() also requires exactly one non-signature attachment saved as COMPLETE with the
        // form.
        val attachment = AttachmentData.findAttachmentsNotSignaturesByFormIdAndStatus(saved.id, BaseDomainItem.Status.COMPLETE).single()
        val globalId = attachment.attachmentFile.globalId
        assertEquals(AttachmentData.SyncStatus.UNSYNCED, attachment.attachmentFile.uploaded)

        assertTrue(sync())
        assertEquals(AttachmentData.SyncStatus.SYNCED, AttachmentFile.findByGlobalId(globalId)!!.uploaded)
        // The server is asked for a download URL using the bearer token the sync used; the first
        // http or https URL in its reply is fetched, and its bytes must equal the picked file's.
        val ask = URL("${TestApp.baseUrl}/attachments/$globalId/downloadUrl").openConnection()
        ask.setRequestProperty("Authorization", "Bearer " + com.welvavex.unity.ws.TokenManager.getInstance().token)
        val url = Regex("https?://[^\"]+").find(ask.getInputStream().use { String(it.readBytes()) })!!.value
        assertTrue(URL(url).openStream().use { it.readBytes() }.contentEquals(Files.readAllBytes(file.toPath())))
    }

    @Test
    fun viewMarkUpRenameAndDeleteAnAttachment() {
        val form = startAudit()
        addFromFile(form, picture())

        attachmentMenu("View")
        // View opens the preview, and popping it must return to the same form instance.
        TestApp.waitFor { Navigator.visibleScreen() is ImagePreviewScreen }
        TestApp.onFx { Navigator.pop() }
        TestApp.waitFor { Navigator.visibleScreen() === form }

        attachmentMenu("Markup")
        TestApp.waitFor { Navigator.visibleScreen() is PhotoMarkupScreen }
        press("Save")
        TestApp.waitFor { Navigator.visibleScreen() === form }

        attachmentMenu("Rename / Notes")
        // Rename / Notes opens its text field in a separate window, found because that window is
        // not the main stage.
        TestApp.waitFor { nodes().any { it is TextInputControl && it.isVisible && it.scene.window !== Navigator.stage } }
        TestApp.onFx { nodes().filterIsInstance<TextInputControl>().first { it.scene.window !== Navigator.stage }.text = "Pump house" }
        press("Update")
        TestApp.waitFor { form.formManager.featureDetail.attachments.single().attachmentData.name.startsWith("Pump house") }

        attachmentMenu("Delete")
        // Delete asks for confirmation: its dialog is recognised by its Cancel button, and then
        // the dialog's own Delete is pressed.
        TestApp.waitFor { shows("Cancel") }
        press("Delete")
        TestApp.waitFor { form.formManager.featureDetail.attachments.isEmpty() }
    }

    @Test
    fun aPhotoDeletedFromAFieldsGridStaysGoneAfterViewingAnother() {
        val form = startAudit()
        page("Audit")
        // Both photos are added to the site field on the Audit page, not to the photos field.
        val site = field("site")
        val detail = form.formManager.featureDetail
        // Two photos on the field, as its camera button's "From file" adds them (a second apart: the stored name holds the time).
        repeat(2) {
            Thread.sleep(1100)
            TestApp.onFx {
                FxAttachmentsUtils::class.java.getDeclaredMethod("addPhoto", com.welvavex.unity.data.FeatureDetail::class.java, File::class.java)
                    .apply { isAccessible = true }.invoke(FxAttachmentsUtils(Region(), detail, site, null), detail, picture())
            }
        }
        // The field's photos are counted by the field's attribute definition id, so both added
        // photos must be tied to the site field.
        TestApp.waitFor { detail.getAttachmentsFilteredByAttribute(site.attributeDefinition.id).size == 2 }
        // The field's photo grid, as the camera button's grid entry opens it.
        val grid = AttachedImagesGridScreen(isEditableScreen = true, featureDetail = detail, customFieldData = site)
        TestApp.onFx { Navigator.push(grid) }
        TestApp.waitFor { Navigator.visibleScreen() === grid }
        // attachmentTile is private, so the grid's tile pane is read by reflection; each photo
        // cell in it is a StackPane.
        val tile = AttachedImagesGridScreen::class.java.getDeclaredField("attachmentTile").apply { isAccessible = true }.get(grid) as TilePane
        val cells = { tile.children.filterIsInstance<StackPane>() }
        // Shown: the scroll pane puts its content in the scene at the next pulse.
        TestApp.waitFor { cells().size == 2 && cells().first().scene != null }

        // Delete the first photo from its cell's menu.
        val menu = TestApp.onFx { cells().first().children.filterIsInstance<ButtonBase>().first { it.isVisible } }
        Platform.runLater { menu.fire() }
        // The first Delete is the menu entry; the second, once Cancel shows, is the confirmation
        // dialog's button.
        press("Delete")
        TestApp.waitFor { shows("Cancel") }
        press("Delete")
        TestApp.waitFor { cells().size == 1 }

        // View the other one and come back: the deleted photo is not drawn again.
        click(TestApp.onFx { cells().single() })
        TestApp.waitFor { Navigator.visibleScreen() is ImagePreviewScreen }
        TestApp.onFx { Navigator.pop() }
        TestApp.waitFor { Navigator.visibleScreen() === grid }
        // After coming back to the grid there must still be one cell; if the deleted photo were
        // drawn again there would be two.
        assertEquals(1, TestApp.onFx { cells().size })
        // Pops the grid so that it is no longer the visible screen when the test ends.
        TestApp.onFx { Navigator.pop() }
    }
}
