package com.welvavex.unity.domainitems

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.TestApp.nodes
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.forms.FormJobsTest
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.forms.attributetype.CreateGeometryEvent
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.DomainItemListType
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.domainitems.DomainItemCell
import com.welvavex.unity.ui.domainitems.DomainItemPage
import com.welvavex.unity.ui.domainitems.RelatedDomainItemListScreen
import com.welvavex.unity.ui.filter.filtermenu.FilterMenuCell
import com.welvavex.unity.ui.filter.filtermenu.FilterMenuPage
import com.welvavex.unity.ui.filter.text.TextFilterDialog
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.login.FxLoginManager
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.ws.SyncTest
import javafx.scene.Node
import javafx.scene.control.ButtonBase
import javafx.scene.control.ComboBox
import javafx.scene.control.ListCell
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.ui.domainitems.DomainItemDisplayItem
import javafx.scene.control.Labeled
import javafx.scene.control.TextInputControl
import javafx.scene.text.Text
import javafx.scene.paint.Color
import com.fasterxml.jackson.databind.ObjectMapper
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Window
import org.greenrobot.eventbus.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.text.SimpleDateFormat

/** Work item jobs as alice runs them in the hydrant app. */
class WorkItemJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()

        /** The organisation has a vehicle and crew form: the program lets nothing be created or edited before it is filled. */
        fun crewForm() {
            if (FormData.findByFormType("VehicleCrew") != null) return
            val vehicle = { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.featureDetail?.attributes?.get("vehicle") }
            TestApp.onFx { BaseUiUtils.getInstance().showVehicleCrewForm() }
            TestApp.waitFor { vehicle() != null }
            TestApp.onFx { vehicle()!!.value = "VAN-7" }
            FormJobsTest.press(TestApp.onFx { Platform.getInstance().getString(R.string.save) })
            until { FormData.findByFormType("VehicleCrew") != null }
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
        }

        /** Waits for a condition on the work database, checked off the JavaFX thread. */
        private fun until(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 60_000
            while (!condition()) {
                if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 60 s")
                Thread.sleep(200)
            }
        }
    }

    private fun alice() {
        TestApp.start()
        if (TestApp.onFx { State.getInstance().currentUserId.let { it >= 0 && it != 1001L } }) {
            TestApp.onFx { if (Navigator.visibleScreen() !is LoginScreen) State.getInstance().logout(true) }
            TestApp.waitFor { Navigator.visibleScreen() is LoginScreen && LoginManager.instance is FxLoginManager }
            TestApp.onFx { (LoginManager.instance as FxLoginManager).onChangeOrganisation() }
        }
        SyncTest.signIn()
    }

    /** Opens the app from the chooser and waits until its item list holds the given server ids. */
    private fun openApp(appId: Long, vararg serverIds: Long): DomainItemPage {
        alice()
        // Back to the app's screen if it is open, else from the app chooser into the app, as a user does.
        TestApp.onFx {
            if (Navigator.find { it is AppScreen } != null && State.getInstance().currentModuleId == appId) Navigator.popTo(AppScreen::class.java)
            else if (Navigator.find { it is AppChooserScreen } != null) Navigator.popTo(AppChooserScreen::class.java) { AppChooserManager.getInstance().launchApp(appId, null, null) }
            else AppChooserManager.getInstance().launchApp(appId, null, null)
        }
        TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
        crewForm()
        val ids = serverIds.map { DomainItem.findByServerId(it)!!.id }
        TestApp.waitFor { shown()?.domainItems?.map { it.id }?.containsAll(ids) == true }
        return shown()!!
    }

    private fun shown() = (Navigator.find { it is AppScreen } as? AppScreen)?.domainItemsPage
    /** The titles the item list shows (read on the JavaFX thread, inside waitFor). */
    private fun listed() = shown()!!.domainItems.map { it.title }

    private fun local(serverId: Long) = DomainItem.findByServerId(serverId)!!.id


    private fun allNodes() = Window.getWindows().filter { it.isShowing }.asSequence().flatMap { nodes(it.scene.root) }

    /** Presses the visible button with the given text, as a click would. */
    private fun press(text: String) = TestApp.waitFor {
        allNodes().filterIsInstance<ButtonBase>().firstOrNull { it.isVisible && it.text.equals(text, true) && !it.isDisabled }?.fire() != null
    }

    private fun texts() = allNodes().mapNotNull { (it as? Labeled)?.text ?: (it as? TextInputControl)?.text ?: (it as? Text)?.text }
    private fun shows(text: String) = texts().any { it == text }

    private fun click(node: Node, type: javafx.event.EventType<MouseEvent>) =
        node.fireEvent(MouseEvent(type, 5.0, 5.0, 5.0, 5.0, MouseButton.PRIMARY, 1,
            false, false, false, false, false, false, false, false, false, true, null))

    /** Taps the item's row in the list (the row reacts on release). */
    private fun tap(domainItemId: Long) = TestApp.onFx {
        click(nodes(shown()!!.listView).filterIsInstance<DomainItemCell>().first { it.item?.id == domainItemId }, MouseEvent.MOUSE_RELEASED)
    }

    private fun detail(): AssetDetailScreen? = Navigator.visibleScreen() as? AssetDetailScreen

    private fun openItem(serverId: Long): AssetDetailScreen {
        openApp(101, serverId)
        val id = local(serverId)
        tap(id)
        TestApp.waitFor { detail()?.formManager?.featureDetail?.id == id }
        return TestApp.onFx { detail()!! }
    }

    /** Presses "+" under the item list and fills the create form it opens. */
    private fun createWorkOrder(notes: String, priority: Long?): AssetDetailScreen {
        openApp(101, 5003)
        TestApp.onFx {
            nodes(shown()!!.root).filterIsInstance<ButtonBase>().first { it.isVisible && it.text.isNullOrEmpty() && it.graphic != null && it.prefWidth == 48.0 }.fire()
        }
        TestApp.waitFor { detail()?.formManager?.isCreate == true }
        val screen = TestApp.onFx { detail()!! }
        TestApp.onFx {
            val attributes = screen.formManager.featureDetail.attributes
            attributes["notes"]!!.value = notes
            attributes["workOrderPriority"]!!.value = priority
            // The Location field's map capture hands the program a point through this event.
            EventBus.getDefault().postSticky(CreateGeometryEvent(attributes["geometry"],
                MapGeometry.create(Point(-0.1, 51.5), SpatialReference.create(4326)), emptyList()))
        }
        TestApp.waitFor { screen.formManager.featureDetail.geometry != null }
        return screen
    }

    /** A work order created with "+" and saved; returns its id once the list shows it. */
    private fun createdOrder(notes: String): Long {
        val id = createWorkOrder(notes, 3L).formManager.featureDetail.id
        press(TestApp.onFx { Platform.getInstance().getString(R.string.save) })
        TestApp.waitFor { Navigator.visibleScreen() is AppScreen && shown()!!.domainItems.any { it.id == id } }
        return id
    }

    private fun status(id: Long) = DomainItem.findById(id)!!.workOrderStatusId

    @Test
    fun browseFilterAndSortTheItemList() {
        val page = openApp(101, 5003, 5004)
        // Sorted by the configured default, projected start date descending (no date last).
        TestApp.waitFor { listed().take(2) == listOf("WO-5003", "WO-5004") }
        // Each card shows its address on its last line.
        TestApp.waitFor {
            nodes(page.listView).filterIsInstance<DomainItemCell>().firstOrNull { it.item?.id == local(5003) }
                ?.let { card -> nodes(card).any { (it as? Labeled)?.text == "Birdcage Walk London Greater London" } } == true
        }

        // The filter menu's text, date and multi-select options, as their dialogs set them.
        val config = TestApp.onFx { page.filterConfig!! }
        val option = { column: String -> config.filterableAttributesForUser.first { it.columnName == column } }
        try {
            TestApp.onFx { FilterMenuPage(DomainItemListType.DOMAIN_ITEM, config, 0L, 0L) {} }
            TestApp.onFx { option("notes").value = "Pall Mall"; FilterMenuCell.onFilterUpdated() }
            TestApp.waitFor { listed().contains("WO-5004") && !listed().contains("WO-5003") }

            TestApp.onFx {
                option("notes").value = null
                val day = SimpleDateFormat("yyyy-MM-dd")
                option("projectedStartDate").fromDate = day.parse("2024-05-07")
                option("projectedStartDate").toDate = day.parse("2024-05-08")
                FilterMenuCell.onFilterUpdated()
            }
            TestApp.waitFor { listed() == listOf("WO-5003") }

            TestApp.onFx {
                option("projectedStartDate").reset(State.getInstance().currentClassificationId)
                option("workOrderStatus").getSubFilterItems(config).forEach { it.isChecked = it.text == "Open" }
                FilterMenuCell.onFilterUpdated()
            }
            TestApp.waitFor { listed().none { it == "WO-5003" || it == "WO-5004" } }
        } finally {
            TestApp.onFx { config.reset(); FilterMenuCell.onFilterUpdated() }
        }
        TestApp.waitFor { listed().containsAll(listOf("WO-5003", "WO-5004")) }
    }

    @Test
    fun theNotesFilterOpenedOnAStoredValueOffersClear() {
        val page = openApp(101, 5003, 5004)
        val config = TestApp.onFx { page.filterConfig!! }
        val notes = config.filterableAttributesForUser.first { it.columnName == "notes" }
        try {
            TestApp.onFx { FilterMenuPage(DomainItemListType.DOMAIN_ITEM, config, 0L, 0L) {} }
            TestApp.onFx { notes.value = "Pall Mall"; FilterMenuCell.onFilterUpdated() }
            TestApp.waitFor { !listed().contains("WO-5003") }
            TestApp.onFx { TextFilterDialog(notes) { FilterMenuCell.onFilterUpdated() }.show() }
            press(TestApp.onFx { Platform.getInstance().getString(R.string.clear) })
            TestApp.waitFor { notes.value == null && listed().contains("WO-5003") }
        } finally {
            TestApp.onFx { Window.getWindows().filter { it !== Navigator.stage }.forEach { it.hide() }; config.reset(); FilterMenuCell.onFilterUpdated() }
        }
    }

    @Test
    fun openAnItemAndItsRelatedItems() {
        val screen = openItem(5004)
        TestApp.waitFor { shows("WO-5004") }
        // The related items field's list, loaded by its screen's own manager as the screen builds it.
        val children = TestApp.onFx {
            val related = screen.formCellList.items.firstNotNullOf { it.relatedScreen as? RelatedDomainItemListScreen }
            related.manager.attributeDefinition = related.customFieldData!!.attributeDefinition
            related.manager.domainItemId = related.featureDetail.id
            related.manager.parentWorkOrderTypeId = (related.featureDetail as DomainItemDetail).workOrderTypeId
            related.manager.loadChildWorkOrders(false)
        }
        assertEquals(listOf(local(5005)), children.map { it.id })
        // The related item is a work order of its own: a workflow action on it reaches the server at the next sync.
        tap(local(5005))
        runActions(local(5005), "START WORK" to 2L)
        assertTrue(FormJobsTest.sync())
        val pulled = ObjectMapper().readTree(SyncTest.server("POST", "workorders?sync&forms=true", """{"workOrders":[{"id":5005,"version":0}]}"""))
        assertEquals(2, pulled["update"].first { it["id"].asLong() == 5005L }["workOrderStatus"].asInt())
    }

    @Test
    fun relatedItemsWithNoMappedLayerUseTheParentTypesForm() {
        val screen = openItem(5004)
        val form = TestApp.onFx {
            val related = screen.formCellList.items.firstNotNullOf { it.relatedScreen as? RelatedDomainItemListScreen }
            related.manager.attributeDefinition = related.customFieldData!!.attributeDefinition
            related.manager.parentWorkOrderTypeId = (related.featureDetail as DomainItemDetail).workOrderTypeId
            related.manager.formDefinitionId
        }
        assertEquals(301L, form)
    }

    @Test
    fun createAWorkOrderWithThePlusButton() {
        val screen = createWorkOrder("New hydrant check", 2L)
        press(TestApp.onFx { Platform.getInstance().getString(R.string.save) })
        TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
        val created = DomainItem.findById(screen.formManager.featureDetail.id)!!
        assertEquals("New hydrant check", created.notes)
        assertEquals(201L, created.workOrderTypeId)
        assertTrue(State.getInstance().modifiedWorkOrderIds.contains(created.id))
        // Sync pushes it; its row then shows the title the server gave it.
        SyncTest.syncNow()
        TestApp.waitFor { listed().contains(DomainItem.findById(created.id)!!.externalId ?: "-") }
    }

    @Test
    fun aRequiredFieldLeftEmptyIsRefused() {
        val screen = createWorkOrder("No priority", null)
        press(TestApp.onFx { Platform.getInstance().getString(R.string.save) })
        TestApp.waitFor { screen.formManager.featureDetail.attributes["workOrderPriority"]!!.isShouldShowError }
        assertEquals(TestApp.onFx { Platform.getInstance().getString(R.string.er_required_msg) },
            screen.formManager.featureDetail.attributes["workOrderPriority"]!!.errorMsg)
        assertTrue(TestApp.onFx { detail() === screen })
        assertNull(DomainItem.findById(screen.formManager.featureDetail.id))
    }

    @Test
    fun editAndSaveRunsThePreSaveScript() {
        val screen = openItem(5003)
        press(TestApp.onFx { Platform.getInstance().getString(R.string.nav_edit) })
        TestApp.waitFor { detail() !== screen && detail()?.formManager?.isReadOnly == false }
        val edit = TestApp.onFx { detail()!! }
        // The pre-save script refuses an emergency without notes ...
        TestApp.onFx { edit.formManager.featureDetail.attributes.let { it["workOrderPriority"]!!.value = 1L; it["notes"]!!.value = "" } }
        press(TestApp.onFx { Platform.getInstance().getString(R.string.save) })
        TestApp.waitFor { texts().any { it.contains("Describe the emergency in the notes") } }
        press("OK")
        assertEquals(3L, DomainItem.findById(local(5003))!!.workOrderPriorityId)
        // ... and lets it through once they are there.
        TestApp.onFx { edit.formManager.featureDetail.attributes["notes"]!!.value = "Hydrant knocked over" }
        press(TestApp.onFx { Platform.getInstance().getString(R.string.save) })
        until { DomainItem.findById(local(5003))!!.notes == "Hydrant knocked over" }
        // Read on the JavaFX thread, after the save that stores the notes has also marked the item modified
        assertTrue(TestApp.onFx { State.getInstance().modifiedWorkOrderIds.contains(local(5003)) })
    }

    @Test
    fun editIsOfferedOnlyToTheAssignee() {
        openItem(5003)
        TestApp.waitFor { shows(Platform.getInstance().getString(R.string.nav_edit)) }
        // Bob's work order, shown by ticking every user in the list's "Assigned to" filter.
        val page = openApp(101)
        val config = TestApp.onFx { page.filterConfig!! }
        try {
            TestApp.onFx {
                FilterMenuPage(DomainItemListType.DOMAIN_ITEM, config, 0L, 0L) {}
                config.filterableAttributesForUser.first { it.columnName == "assignedTo" }.getSubFilterItems(config).forEach { it.isChecked = true }
                FilterMenuCell.onFilterUpdated()
            }
            TestApp.waitFor { listed().contains("WO-5001") }
            val id = local(5001)
            tap(id)
            TestApp.waitFor { detail()?.formManager?.featureDetail?.id == id && shows("WO-5001") }
            assertFalse(TestApp.onFx { shows(Platform.getInstance().getString(R.string.nav_edit)) })
        } finally {
            TestApp.onFx { config.reset(); FilterMenuCell.onFilterUpdated() }
        }
    }

    /** Presses each workflow action on the open item and waits for the status it leads to. */
    private fun runActions(id: Long, vararg steps: Pair<String, Long>) {
        for ((action, to) in steps) {
            TestApp.waitFor { detail()?.formManager?.featureDetail?.id == id && shows(action) }
            press(action)
            until { status(id) == to }
        }
    }

    @Test
    fun workflowActionChangesTheStatus() {
        val id = createdOrder("Flow check")
        tap(id)
        runActions(id, "START WORK" to 2L, "COMPLETE" to 3L, "REOPEN" to 1L)
        assertTrue(State.getInstance().modifiedWorkOrderIds.contains(id))
    }

    @Test
    fun workflowActionOnAnItemWithADraftDiscardsTheDraftAndRuns() {
        val id = createdOrder("Draft kept")
        // A draft of the item, as leaving its edit form with "Save draft" keeps one.
        TestApp.onFx { FxFormManager().saveWorkOrder(false, BaseDomainItem.Status.DRAFT, BaseFormHelper.workOrderToFeature(id, State.getInstance().currentModuleId)) }
        tap(id)
        TestApp.waitFor { detail()?.formManager?.featureDetail?.id == id && shows("START WORK") }
        // The program offers to edit the draft or discard it and go on (a dialog that waits): "Discard".
        FormJobsTest.press("START WORK")
        FormJobsTest.press(TestApp.onFx { Platform.getInstance().getString(R.string.cancel_discard_save_discard_button) })
        until { status(id) == 2L }
    }

    @Test
    fun workflowActionRunsItsScriptChainAndAssignsAUser() {
        val id = createdOrder("Crew needed")
        tap(id)
        // "Check pressure" runs its script chain first; the script lets it through when there are notes.
        runActions(id, "START WORK" to 2L, "CHECK PRESSURE" to 3L, "REOPEN" to 1L)
        // "Assign crew" offers the members of its assignment group, nested groups included.
        TestApp.waitFor { shows("ASSIGN CREW") }
        press("ASSIGN CREW")
        val bob = { allNodes().filterIsInstance<ListCell<*>>().firstOrNull { (it.item as? UserData)?.displayName == "Bob Turner" } }
        TestApp.waitFor { bob() != null }
        TestApp.onFx { click(bob()!!, MouseEvent.MOUSE_CLICKED) }
        until { DomainItem.findById(id)!!.let { it.assignedToUserId == 1002L && it.workOrderStatusId == 2L } }
    }

    private fun statusBoxes() = allNodes().filterIsInstance<ComboBox<*>>().filter { c -> c.items.any { it is ActionData } }

    /** Selects the rows for a group action, then picks the action in the bulk bar's status dialog. */
    private fun bulk(action: String, indices: List<Long>) {
        val page = shown()!!
        TestApp.waitFor { statusBoxes().none() }
        TestApp.onFx {
            val model = page.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>
            indices.forEach { id -> model.selectForGroupAction(page.listView.items.indexOfFirst { it.id == id }) }
        }
        press(TestApp.onFx { Platform.getInstance().getString(R.string.update_status) })
        TestApp.waitFor { statusBoxes().any { c -> c.items.any { (it as ActionData).description == action } } }
        TestApp.onFx {
            @Suppress("UNCHECKED_CAST")
            val box = statusBoxes().first() as ComboBox<ActionData>
            // The closed box shows the preselected action, in dark text on the white dialog.
            val shown = nodes(box).filterIsInstance<Labeled>().first { it.text == box.value.description }
            assertTrue((shown.textFill as Color).brightness < 0.5)
            box.value = box.items.first { it.description == action }
            val ok = Platform.getInstance().getString(R.string.ok)
            nodes(box.scene.root).filterIsInstance<ButtonBase>().first { it.text == ok }.fire()
        }
    }

    @Test
    fun bulkStatusChangeOfSeveralItems() {
        val ids = listOf(createdOrder("Bulk one"), createdOrder("Bulk two"))
        for ((action, to) in listOf("Start work" to 2L, "Complete" to 3L)) {
            bulk(action, ids)
            until { ids.all { status(it) == to } }
        }
        assertTrue(State.getInstance().modifiedWorkOrderIds.containsAll(ids))
    }

    @Test
    fun idsFromAnEmptySequenceTableAreNeverIssuedTwice() {
        alice()
        val db = Sequence.TABLE.getWriteableDatabase(false)
        val stored = db.rawQuery("SELECT value FROM sequence", null).use { it.moveToNext(); it.getLong(0) }
        db.execSQL("DELETE FROM sequence")
        // With no row to update this only drops the cached block, so the next id reserves a fresh one.
        Sequence.updateSequence(0)
        val ids = List(25) { Sequence.getNextVal() }
        Sequence.updateSequence(stored)
        assertEquals(ids.size, ids.toSet().size, ids.toString())
    }
}
