package com.welvavex.unity.domainitems

import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.fasterxml.jackson.databind.ObjectMapper
import com.jfoenix.controls.JFXCheckBox
import com.welvavex.unity.TestApp
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.FormAttributeData
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.forms.FormJobsTest
import com.welvavex.unity.map.MapJobsTest
import com.welvavex.unity.forms.attributetype.AssetSummaryItemCell
import com.welvavex.unity.model.common.AssetSummary
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.appscreen.SelectAssetsScreen
import com.welvavex.unity.ui.appscreen.SharedScreen
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FormCellItem
import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.unity.ws.SyncTest
import javafx.scene.control.ButtonBase
import javafx.scene.control.Cell
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Assets on a site audit form of WO-5003, picked on the map, viewed there and removed. */
class AssetsOnItemTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    @AfterEach
    fun backToTheList() = TestApp.onFx { if (Navigator.find { it is AppScreen } != null) Navigator.popTo(AppScreen::class.java) }

    @Suppress("UNCHECKED_CAST")
    private fun assets(form: AssetDetailScreen) = (form.formManager.featureDetail.attributes["assets"]!!.value as Map<String, AssetSummary>?)?.values?.map { it.displayName } ?: emptyList()

    /** Taps the map where the WGS84 point is, as a click on the map view does. */
    private fun tap(x: Double, y: Double) {
        val c = SharedScreen.mapViewController!!
        val p = GeometryEngine.project(Point(x, y, SpatialReferences.getWgs84()), c.mapView.spatialReference) as Point
        c.geoViewDidTapAtScreenPointMapPoint(c.mapView, c.mapView.locationToScreen(p), p)
    }

    /** Picks the entry of the overflow menu of the asset row showing the name. */
    private fun rowMenu(name: String, entry: String) {
        // Fired where it is found: the form redraws its rows while it settles
        TestApp.waitFor {
            val row = FormJobsTest.nodes().filterIsInstance<AssetSummaryItemCell>().firstOrNull { it.item?.displayName == name }
            (row?.let { TestApp.nodes(it).lastOrNull { n -> n is ButtonBase } as ButtonBase? }?.takeIf { it.scene?.window != null })?.fire() != null
        }
        FormJobsTest.press(entry)
    }

    /** Draws the polygon tool round the water network on the open map, searches it and adds the named hydrants. */
    private fun pick(vararg names: String) {
        TestApp.waitFor { Navigator.visibleScreen() is SelectAssetsScreen && SharedScreen.mapViewController?.mapView?.spatialReference != null }
        MapJobsTest.hydrantsShow()
        TestApp.onFx {
            SharedScreen.mapViewController!!.onPolygon(null)
            listOf(-0.2 to 51.45, -0.05 to 51.45, -0.05 to 51.55, -0.2 to 51.55).forEach { (x, y) -> tap(x, y) }
        }
        FormJobsTest.press("Search")
        val box = { name: String ->
            FormJobsTest.nodes().filterIsInstance<ListCell<*>>().firstOrNull { (it.item as? CellItem)?.featureListItem?.displayText == name }
                ?.let { TestApp.nodes(it).filterIsInstance<JFXCheckBox>().firstOrNull() }
        }
        for (name in names) {
            // Brought into view as a user scrolls to it: a list holds cells for its visible rows only
            TestApp.waitFor {
                FormJobsTest.nodes().filterIsInstance<ListView<*>>().forEach { list ->
                    list.items.indexOfFirst { (it as? CellItem)?.featureListItem?.displayText == name }.takeIf { it >= 0 }?.let { list.scrollTo(it) }
                }
                box(name)?.isDisable == false
            }
            TestApp.onFx { box(name)!!.fire() }
        }
        FormJobsTest.press("Add")
    }

    /** A site audit of WO-5003 on its Sign-off page, its Assets field's Add pressed (a still mouse click). */
    private fun addAssets(): AssetDetailScreen {
        val form = FormJobsTest.startAudit()
        FormJobsTest.page("Sign-off")
        FormJobsTest.field("assets")
        FormJobsTest.click(TestApp.onFx {
            val cell = FormJobsTest.nodes().filterIsInstance<Cell<*>>().first { (it.item as? FormCellItem)?.customFieldData?.attributeDefinition?.columnName == "assets" }
            TestApp.nodes(cell).first { it is ButtonBase && it.text.equals("Add", true) }
        })
        return form
    }

    @Test
    fun addHydrantsFromTheMapViewOneOnTheMapRemoveItAndSync() {
        val form = addAssets()
        pick("H-0042", "H-0057")
        TestApp.waitFor { Navigator.visibleScreen() === form && assets(form) == listOf("H-0042", "H-0057") }

        rowMenu("H-0057", "View on map")
        TestApp.waitFor { Navigator.visibleScreen() is ShowMapScreen && SharedScreen.mapViewController!!.selectionLayer.graphics.isNotEmpty() }
        TestApp.onFx { Navigator.pop() }

        rowMenu("H-0057", "Remove asset")
        FormJobsTest.press("Delete")
        TestApp.waitFor { assets(form) == listOf("H-0042") }

        val saved = FormJobsTest.saveAudit(form, "Depot 23")
        val stored = FormAttributeData.findFormAttributeValues(saved.formDefinitionId, saved.id, BaseDomainItem.Status.COMPLETE)["assets"]!!
        assertTrue(stored.contains("H-0042") && !stored.contains("H-0057"), stored)

        assertTrue(FormJobsTest.sync())
        val serverId = FormData.findByIdAndStatus(saved.id, BaseDomainItem.Status.COMPLETE).serverId
        val onServer = SyncTest.server("POST", "workorders?sync&forms=true", """{"workOrders":[]}""")
        val pushed = ObjectMapper().readTree(onServer).findParents("formDefinitionId").first { it.path("id").asLong() == serverId }.toString()
        assertTrue(pushed.contains("H-0042") && !pushed.contains("H-0057"), pushed)
    }

    @Test
    fun anAssetPickedAgainKeepsOneEntry() {
        val form = addAssets()
        pick("H-0042")
        TestApp.waitFor { Navigator.visibleScreen() === form && assets(form) == listOf("H-0042") }
        // With assets listed the field offers "Add asset" from its header's menu (the cell's first button)
        TestApp.waitFor {
            val cell = FormJobsTest.nodes().filterIsInstance<Cell<*>>().firstOrNull { (it.item as? FormCellItem)?.customFieldData?.attributeDefinition?.columnName == "assets" }
            (cell?.let { c -> TestApp.nodes(c).firstOrNull { it is ButtonBase } as ButtonBase? }?.takeIf { it.scene?.window != null })?.fire() != null
        }
        FormJobsTest.press("Add asset")
        pick("H-0042", "H-0063")
        TestApp.waitFor { Navigator.visibleScreen() === form && assets(form) == listOf("H-0042", "H-0063") }
        FormJobsTest.saveAudit(form, "Depot 24")
    }
}
