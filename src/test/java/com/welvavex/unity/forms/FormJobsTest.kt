package com.welvavex.unity.forms

import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FormDetail
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.FormAttributeData
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.appscreen.DomainItemSelectHandler
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ws.SyncManager
import com.welvavex.unity.ws.SyncTest
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureInfo
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.forms.attributetype.FormListItemCell
import com.welvavex.unity.forms.attributetype.FxTypeViewFormList
import java.lang.ref.WeakReference
import com.welvavex.unity.ui.forms.FormCellItem
import com.welvavex.unity.ui.forms.FormPage
import com.esri.core.geometry.Geometry
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import com.welvavex.unity.data.FormListItem
import javafx.application.Platform
import javafx.event.Event
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.canvas.Canvas
import javafx.scene.control.ButtonBase
import javafx.scene.control.Cell
import javafx.scene.control.Labeled
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Forms on a work order and the vehicle/crew form, from the Hydrant Inspections app. */
class FormJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()

        /** The work order id the program keeps historic forms under. */
        private const val HISTORIC_ID = -9223372036854775698L

        /** Every node of every showing window: the main stage, dialogs and popups. */
        fun nodes(): List<Node> = Window.getWindows().filter { it.isShowing }.flatMap { w -> w.scene?.root?.let { TestApp.nodes(it).toList() } ?: emptyList() }

        private fun labelled(text: String) = nodes().filterIsInstance<Labeled>().filter { it.text.equals(text, true) && it.isVisible }

        /** Presses the visible button with the text, as the user clicks it. */
        fun press(text: String) {
            var button: ButtonBase? = null
            TestApp.waitFor { button = labelled(text).lastOrNull { it is ButtonBase } as ButtonBase?; button != null }
            Platform.runLater { button!!.fire() }
        }

        /** Clicks the list cell showing the text (list dialogs react to a still mouse click). */
        fun clickCell(text: String) {
            TestApp.waitFor { labelled(text).isNotEmpty() }
            var n: Node? = TestApp.onFx { labelled(text).first() }
            while (n != null && n !is Cell<*>) n = n.parent
            click(n!!)
        }

        /** The detail screen showing, once it shows a feature. */
        fun detail(): AssetDetailScreen {
            TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.featureDetail != null }
            return TestApp.onFx { Navigator.visibleScreen() as AssetDetailScreen }
        }

        /** Signs in and opens the Hydrant Inspections app, or goes back to its list. */
        fun openApp() {
            SyncTest.signIn()
            TestApp.onFx {
                if (Navigator.find { it is AppScreen } != null && State.getInstance().currentModuleId == 101L) Navigator.popTo(AppScreen::class.java)
                else AppChooserManager.getInstance().launchApp(101, null, null)
            }
        }

        /** Signs in, opens the Hydrant Inspections app and the work order with the server id from its list. */
        fun openItem(serverId: Long): AssetDetailScreen {
            openApp()
            val id = DomainItem.findByServerId(serverId)!!.id
            TestApp.waitFor { (Navigator.visibleScreen() as? AppScreen)?.domainItemsPage?.listView?.items?.any { it.id == id } == true }
            TestApp.onFx {
                val screen = Navigator.visibleScreen() as AppScreen
                DomainItemSelectHandler(screen).invoke(screen.domainItemsPage!!.listView.items.first { it.id == id }, true)
            }
            TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.featureDetail?.id == id }
            return detail()
        }

        /** The field behind the showing form cell of the column (main form or child row dialog). */
        fun field(column: String): CustomFieldData {
            val find = { nodes().filterIsInstance<Cell<*>>().mapNotNull { (it.item as? FormCellItem)?.customFieldData }.lastOrNull { it.attributeDefinition.columnName == column } }
            TestApp.waitFor { find() != null }
            return TestApp.onFx { find()!! }
        }

        /** Enters a value into the field of the column, as its field view does. */
        fun enter(column: String, value: java.io.Serializable?) {
            val f = field(column)
            TestApp.onFx { f.value = value }
        }

        /** Selects the form page whose title starts with the text in the page list. */
        fun page(title: String) {
            TestApp.waitFor { nodes().filterIsInstance<Cell<*>>().any { it.item is FormPage && (it.item as FormPage).title.startsWith(title) } }
            TestApp.onFx {
                val cell = nodes().filterIsInstance<Cell<*>>().first { it.item is FormPage && (it.item as FormPage).title.startsWith(title) } as ListCell<*>
                cell.listView.selectionModel.select(cell.index)
            }
        }

        /** Fires a still primary click on the node, as the program's click handlers expect. */
        fun click(node: Node) = Platform.runLater {
            Event.fireEvent(node, MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null))
        }

        /** Whether a visible label shows the text (call on the JavaFX thread, e.g. in waitFor). */
        fun shows(text: String) = labelled(text).isNotEmpty()

        /** Runs Sync now from the map screen, answering "Cancel" to the offer of offline data a sync may end with. */
        fun sync(): Boolean {
            var ok = false
            // from the app's map screen, as the drawer's Sync now (a detail screen takes the completion event itself)
            TestApp.onFx { Navigator.popTo(AppScreen::class.java) }
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
            val run = kotlin.concurrent.thread { ok = !SyncTest.syncNow().syncResult.isError }
            // the offer comes a little after the sync's completion event: keep watching 3 s more
            var after = 0
            while (run.isAlive || after++ < 10) {
                TestApp.onFx { offlineDataOffer()?.fire() }
                Thread.sleep(300)
            }
            return ok
        }

        /** The Cancel button of a showing offer to download offline data, in the offer's own window (not the sync progress's). */
        private fun offlineDataOffer() = Window.getWindows().filter { it.isShowing }.map { TestApp.nodes(it.scene.root).toList() }
            .firstOrNull { w -> w.any { it is Labeled && it.text == "Download" } }?.firstOrNull { it is ButtonBase && it.text == "Cancel" } as ButtonBase?

        private const val COPY_PROMPT = "Copy the values of the previous form into this one?"
        private const val DRAFT_PROMPT = "A draft of this form exists. Edit the draft?"

        /** Opens WO-5003, runs "Audit site", picks the site audit form and answers the copy prompt if asked. */
        fun startAudit(copyPrevious: Boolean = false): AssetDetailScreen {
            val item = openItem(5003)
            press("Audit site")
            clickCell("Site audit")
            val opened = { (Navigator.visibleScreen() as? AssetDetailScreen).let { it != null && it !== item && it.formManager.featureDetail is FormDetail } }
            while (true) {
                TestApp.waitFor { opened() || shows(COPY_PROMPT) || shows(DRAFT_PROMPT) }
                val prompt = TestApp.onFx { listOf(DRAFT_PROMPT, COPY_PROMPT).firstOrNull { shows(it) } } ?: break
                press(if (prompt == DRAFT_PROMPT) "Keep editing" else if (copyPrevious) "Yes" else "Not now")
                TestApp.waitFor { !shows(prompt) }
            }
            return detail()
        }

        /** Fills the audit's required fields and saves it; returns the saved form. */
        fun saveAudit(form: AssetDetailScreen, site: String): FormData {
            page("Audit")
            enter("site", site)
            enter("grade", 1L)
            press("Save")
            TestApp.waitFor { Navigator.visibleScreen() !== form }
            return FormData.findByIdAndStatus(TestApp.onFx { form.formManager.featureDetail.id }, BaseDomainItem.Status.COMPLETE)
        }
    }

    /** Each test ends back on the app's list. */
    @AfterEach
    fun backToTheList() = TestApp.onFx { if (Navigator.find { it is AppScreen } != null) Navigator.popTo(AppScreen::class.java) }

    /** Opens the overflow menu of the showing row or toolbar (the last visible button in it) and picks the entry. */
    private fun menu(of: () -> Node?, entry: String) {
        TestApp.waitFor { of() != null }
        val button = TestApp.onFx { TestApp.nodes(of()!!).last { it is ButtonBase && it.isVisible } as ButtonBase }
        Platform.runLater { button.fire() }
        press(entry)
    }

    @Test
    fun quickFillCopiesThePreviousFormsValues() {
        saveAudit(startAudit(), "Depot 7")
        val form = startAudit(copyPrevious = true)
        page("Audit")
        assertEquals("Depot 7", field("site").value)
        saveAudit(form, "Depot 8")
    }

    @Test
    fun currentFormsAndTheScoreSummary() {
        val saved = saveAudit(startAudit(), "Depot 9")
        // the form comes back from the server at the sync with its score summary
        assertTrue(sync())
        assertNotNull(FormData.findByIdAndStatus(saved.id, BaseDomainItem.Status.COMPLETE).summaryJson)
        val item = openItem(5003)
        val shown = { n: Node -> generateSequence(n) { it.parent }.all { it.isVisible } }
        // read down the General page first: the Forms page's list then builds its view twice, the one it shows first
        // and then one it only measures with; the forms must show in the first
        TestApp.waitFor { item.formCellList.scrollTo(item.formCellList.items.size - 1); nodes().none { it is Cell<*> && (it.item as? FormCellItem)?.columnName == "externalId" && shown(it) } }
        page("Forms")
        val row = { nodes().filterIsInstance<FormListItemCell>().firstOrNull { it.item?.id == saved.id && shown(it) } }
        TestApp.waitFor { row() != null }
        // "Date (descending)", the list's first sort, puts the newest form first
        TestApp.waitFor { (nodes().filterIsInstance<ListView<*>>().first { it.items.any { i -> i is FormListItem } && shown(it) }.items.first() as FormListItem).id == saved.id }
        click(TestApp.onFx { row()!! })
        TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.featureDetail?.id == saved.id }
        page("Summary")
        TestApp.waitFor { shows("Total score: 10.0") }
    }

    @Test
    fun aFormListViewNoLongerInUseIsNotKeptByTheWindow() {
        val item = openItem(5003)
        val view = TestApp.onFx { WeakReference(FxTypeViewFormList().also { it.createReadonlyView(null, item.formManager.featureDetail) }) }
        TestApp.waitFor { System.gc(); view.get() == null }
    }

    @Test
    fun aSortPickedWhileTheFormsAreStillLoadingSortsThemWhenTheyLand() {
        val item = openItem(5003)
        val view = FxTypeViewFormList()
        val sortButton = FxTypeViewFormList::class.java.getDeclaredField("sortButton").apply { isAccessible = true }
        val formList = FxTypeViewFormList::class.java.getDeclaredField("formList").apply { isAccessible = true }
        // In one go on the JavaFX thread, so the fetch started with the view has not landed yet: the user opens the
        // sort bar and picks "Form ID (ascending)".
        val stage = TestApp.onFx {
            val stage = Stage().apply { scene = Scene(view.createReadonlyView(null, item.formManager.featureDetail) as Parent); show() }
            (sortButton.get(view) as ButtonBase).fire()
            nodes().filterIsInstance<ButtonBase>().first { it.text == "Form ID (ascending)" }.fire()
            stage
        }
        try {
            // Once the forms land they are sorted by the option picked.
            TestApp.waitFor { formList.get(view) != null }
            assertEquals("Form ID (ascending)", TestApp.onFx { (sortButton.get(view) as ButtonBase).text })
            val ids = TestApp.onFx { TestApp.nodes(stage.scene.root).filterIsInstance<ListView<*>>().first().items.map { (it as FormListItem).let { f -> f.serverId ?: f.id!! } } }
            assertEquals(ids.sorted(), ids)
        } finally {
            TestApp.onFx { stage.close() }
        }
    }

    @Test
    fun historicFormsOfAnAssetComeFromTheServer() {
        SyncTest.signIn()
        val hydrants = ConfigData.getMapLayersByModuleId(101).first { it.mapLayer.id == 12L }
        val info = FeatureInfo(hydrants, false, "Hydrants", "Hydrants", Geometry.Type.Point, null, false, setOf("assetid"), null)
        FormManager.downloadHistoricForm(FeatureListItem(info, null, 1, "H-0042", mapOf<String, Any>("assetid" to "H-0042"), 1L))
        TestApp.waitFor { State.getInstance().getForms(listOf(HISTORIC_ID), 101, false).any { it.serverId == 7001L } }
    }

    @Test
    fun deleteAFormAndTheNextSyncDeletesItOnTheServer() {
        val saved = saveAudit(startAudit(), "Depot 13")
        assertTrue(sync())
        val serverId = FormData.findByIdAndStatus(saved.id, BaseDomainItem.Status.COMPLETE).serverId
        val onServer = { SyncTest.server("POST", "workorders?sync&forms=true", """{"workOrders":[]}""").contains("\"id\":$serverId") }
        assertTrue(onServer())
        openItem(5003)
        page("Forms")
        menu({ nodes().filterIsInstance<FormListItemCell>().firstOrNull { it.item?.id == saved.id } }, "Delete")
        TestApp.waitFor { shows("Delete form") }
        press("Delete")
        TestApp.waitFor { FormData.findByIdAndStatus(saved.id, BaseDomainItem.Status.DELETED) != null }
        assertTrue(sync())
        assertNull(FormData.findByIdAndStatus(saved.id, BaseDomainItem.Status.DELETED))
        assertFalse(onServer())
    }

    @Test
    fun aFormDeletedWhileASyncRunsStaysInTheList() {
        val saved = saveAudit(startAudit(), "Depot 15")
        openItem(5003)
        page("Forms")
        val row = { nodes().filterIsInstance<FormListItemCell>().firstOrNull { it.item?.id == saved.id } }
        TestApp.waitFor { row() != null }
        val list = TestApp.onFx { row()!!.listView }
        // A sync holds the program's sync lock while the user deletes the form.
        TestApp.waitFor(120) { SyncManager.getInstance().requestLock(false) }
        try {
            menu(row, "Delete")
            TestApp.waitFor { shows("Delete form") }
            press("Delete")
            TestApp.waitFor { !shows("Delete form") }
            // The form is not deleted, so its row stays.
            assertNotNull(FormData.findByIdAndStatus(saved.id, BaseDomainItem.Status.COMPLETE))
            assertTrue(TestApp.onFx { list.items.any { it.id == saved.id } })
        } finally {
            SyncManager.getInstance().releaseLock()
        }
    }

    @Test
    fun savingADraftOnLeavingGoesBackToTheWorkOrder() {
        val form = startAudit()
        val id = TestApp.onFx { form.formManager.featureDetail.id }
        page("Audit")
        enter("site", "Depot 14")
        // The toolbar's back arrow on the changed form asks to save a draft or discard it: "Save draft".
        val toolbar = AssetDetailScreen::class.java.getDeclaredField("navigationToolbar").apply { isAccessible = true }
        Platform.runLater { (toolbar.get(form) as NavigationToolbar).onBack() }
        press("Save draft")
        TestApp.waitFor { Navigator.visibleScreen() !== form }
        assertNotNull(FormData.findByIdAndStatus(id, BaseDomainItem.Status.DRAFT))
        // Only the form closes: the work order it was started from shows again, not the app's list.
        assertTrue(TestApp.onFx { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.featureDetail is DomainItemDetail })
        FormData.delete(id, BaseDomainItem.Status.DRAFT)
    }

    @Test
    fun signAFormAsTheSupervisor() {
        val form = startAudit()
        page("Sign-off")
        press("Add signature")
        clickCell("Supervisor")
        val padShows = { nodes().any { it is Canvas && it.scene.window !== Navigator.stage } }
        TestApp.waitFor { padShows() }
        TestApp.onFx {
            val pad = nodes().last { it is Canvas }
            listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED).forEachIndexed { i, type ->
                val at = pad.localToScene(60.0 + 80 * i, 200.0 - 40 * (i % 2))
                Event.fireEvent(pad, MouseEvent(type, at.x, at.y, 0.0, 0.0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null))
            }
        }
        press("Save")
        TestApp.waitFor { form.formManager.featureDetail.signatures.size == 1 && !padShows() }
        val saved = saveAudit(form, "Depot 12")
        assertTrue(AttachmentData.findSignaturesByFormIdAndStatus(saved.id, BaseDomainItem.Status.COMPLETE).single().name.startsWith("sig_30509_"))
    }

    @Test
    fun vehicleAndCrewFormFromTheOverflowMenu() {
        openApp()
        TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
        menu({ nodes().firstOrNull { it.id == "overflowButton" && it.isVisible } }, "Update vehicle crew")
        // A saved form opens for editing; a draft beside it is offered first ("Keep editing" opens the saved one).
        TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.featureDetail != null || shows("Edit draft?") }
        if (TestApp.onFx { shows("Edit draft?") }) press("Keep editing")
        enter("vehicle", "VAN-8")
        press("Save")
        TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
        val crew = FormData.findByFormType("VehicleCrew")
        assertEquals("VAN-8", FormAttributeData.findFormAttributeValues(crew.formDefinitionId, crew.id, BaseDomainItem.Status.COMPLETE)["vehicle"]?.trim('"'))
    }
}
