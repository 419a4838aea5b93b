/*
 * Tests that the hydrants selected on the map with the rectangle tool become the assets of one new
 * work order, which the next sync then sends. The test opens the map through MapJobsTest.openMap,
 * which must come first so SharedScreen.mapViewController is set. It drives the controller's touch
 * callbacks directly, then presses buttons by their text through press. The private helpers read
 * Navigator's screen stack, so they belong on the JavaFX thread.
 */
package com.welvavex.unity.map

import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.domainitems.WorkItemJobsTest
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.appscreen.SharedScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ws.SyncTest
import javafx.scene.control.ButtonBase
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Work orders from the hydrants selected on the map. */
class MapWorkOrdersTest {

    /**
     * Runs TestApp.home() before the class's tests.
     */
    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    /**
     * Null unless the visible screen is an asset detail screen.
     */
    private fun detail() = Navigator.visibleScreen() as? AssetDetailScreen
    /**
     * The cast fails if Navigator holds no AppScreen.
     */
    private fun app() = Navigator.find { it is AppScreen } as AppScreen

    /** Presses the showing button with the given text, as a click would. */
    private fun press(text: String) = TestApp.waitFor {
        // fire() returns Unit, so the expression is non-null exactly when a visible, enabled
        // button in a showing window matched the text, ignoring case; waitFor then retries until
        // one is found and fired.
        Window.getWindows().filter { it.isShowing }.flatMap { TestApp.nodes(it.scene.root) }.filterIsInstance<ButtonBase>()
            .firstOrNull { it.isVisible && it.text.equals(text, true) && !it.isDisabled }?.fire() != null
    }

    @Test
    fun selectedHydrantsBecomeTheAssetsOfOneNewWorkOrder() {
        MapJobsTest.openMap()
        val save = TestApp.onFx { Platform.getInstance().getString(R.string.save) }
        WorkItemJobsTest.crewForm()
        try {
            // The map panned to the three hydrants, then its rectangle tool dragged over them.
            TestApp.onFx { SharedScreen.mapView.setViewpointGeometryAsync(Envelope(-0.19, 51.46, -0.11, 51.52, SpatialReferences.getWgs84()), 0.0) }.get()
            TestApp.onFx {
                val c = SharedScreen.mapViewController!!
                fun at(x: Double, y: Double) = (GeometryEngine.project(Point(x, y, SpatialReferences.getWgs84()), c.mapView.spatialReference) as Point)
                // Both corners lie inside the viewpoint envelope set above.
                val (from, to) = at(-0.18, 51.47) to at(-0.12, 51.51)
                // Switches to the rectangle tool, then sends touch down, drag and up at the two
                // corners.
                c.onEnvelope(null)
                c.geoViewDidTouchDownAtScreenPointMapPointCompletion(c.mapView, c.mapView.locationToScreen(from), from)
                c.geoViewDidTouchDragToScreenPointMapPoint(c.mapView, c.mapView.locationToScreen(to), to)
                c.geoViewDidTouchUpAtScreenPointMapPoint(c.mapView, c.mapView.locationToScreen(to), to)
            }
            TestApp.waitFor { app().selectedItemsCount >= 3 }
            // Kept so the number of child assets can be compared with the selection.
            val selected = TestApp.onFx { app().selectedItemsCount }
            press(TestApp.onFx { Platform.getInstance().getString(R.string.menu_add_work_order_normal) })
            TestApp.waitFor { detail()?.formManager?.isCreate == true }
            // Priority 3 is set before saving; the new item's id is kept to find it later.
            val id = TestApp.onFx { detail()!!.formManager.featureDetail.also { it.attributes["workOrderPriority"]!!.value = 3L }.id }
            press(save)
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen && app().domainItemsPage!!.domainItems.any { it.id == id } }

            assertEquals(201L, DomainItem.findById(id)!!.workOrderTypeId)
            val assets = DomainItem.findChildren(id).map { it.displayName }
            // Exactly one child asset for each selected hydrant.
            assertEquals(selected, assets.size)
            assertTrue(assets.containsAll(listOf("H-0042", "H-0057", "H-0063")))
            assertTrue(State.getInstance().modifiedWorkOrderIds.contains(id))
            // The next sync sends it with its assets.
            assertTrue(!SyncTest.syncNow().syncResult.isError)
            assertTrue(DomainItem.findById(id)!!.serverId != null)
            assertEquals(selected, DomainItem.findChildren(id).count { it.serverId != null })
        } finally {
            // Returns to the app screen and clears its results, even when an assertion failed.
            TestApp.onFx { Navigator.popTo(AppScreen::class.java); app().dismissSearchResults() }
        }
    }
}
