package com.welvavex.unity.map

import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListView
import javafx.stage.Window
import com.welvavex.unity.ui.appscreen.BasemapActionItemClick
import com.welvavex.unity.ui.appscreen.SelectLayersAction
import com.welvavex.unity.ui.featurelayers.MapLayerJava
import com.welvavex.unity.ui.mapmanager.porting.MapLayerItem
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.script.json.scriptchain.Action
import com.welvavex.unity.script.json.scriptchain.Result
import com.welvavex.unity.ws.IsolateNetworkTask
import com.welvavex.util.android.task.IsolateNetworkTaskResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.appscreen.BaseMapScreen
import com.welvavex.unity.ui.appscreen.DrawFeatureScreen
import com.welvavex.unity.ui.mapmanager.porting.MapDrawingViewController
import com.welvavex.unity.ui.appscreen.SharedScreen
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.unity.ui.featurelayers.OfflineGeodatabaseStatusListPage
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.map.FxMapAssetSearchAsyncTask
import com.welvavex.unity.ui.mapmanager.FxFeatureServicesManager
import com.welvavex.unity.util.AssetSearchManager
import com.welvavex.unity.ws.SyncTest
import com.welvavex.util.arcgis.GenerateGeodatabase
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import javafx.scene.Node
import javafx.scene.Parent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class MapJobsTest {

    companion object {
        /** Signs in and opens the hydrant app's map, as a tap on its tile does. */
        fun openMap() {
            SyncTest.signIn()
            if (TestApp.onFx { Navigator.visibleScreen() !is AppScreen || State.getInstance().currentModuleId != 101L }) {
                TestApp.onFx { AppChooserManager.getInstance().launchApp(101, null, null) }
            }
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen && SharedScreen.mapViewController?.workOrderLayers != null }
        }

        /** Taps the map where the given WGS84 point is. */
        fun tap(x: Double, y: Double) = TestApp.onFx {
            val c = SharedScreen.mapViewController!!
            val p = GeometryEngine.project(Point(x, y, SpatialReferences.getWgs84()), c.mapView.spatialReference) as Point
            c.geoViewDidTapAtScreenPointMapPoint(c.mapView, c.mapView.locationToScreen(p), p)
        }

        fun <T> find(node: Node, type: Class<T>): T? = when {
            type.isInstance(node) -> type.cast(node)
            node is Parent -> node.childrenUnmodifiable.firstNotNullOfOrNull { find(it, type) }
            else -> null
        }

        const val WATER = "/data/arcgis/rest/services/Water/FeatureServer"
    }

    @Test
    fun tapOnAHydrantOpensItsFeatureDetail() {
        openMap()
        tap(-0.17, 51.48)
        TestApp.waitFor { Navigator.visibleScreen() is AssetDetailScreen }
        val toolbar = AssetDetailScreen::class.java.getDeclaredField("navigationToolbar").apply { isAccessible = true }
        TestApp.waitFor { (toolbar.get(Navigator.visibleScreen()) as NavigationToolbar?)?.actions?.isNotEmpty() == true }
        // Directions (job 31) are offered on Windows only, through its maps app.
        val directions = TestApp.onFx { (toolbar.get(Navigator.visibleScreen()) as NavigationToolbar).overflowActions.any { it.titleId == R.string.get_directions } }
        assertEquals(com.welvavex.common.Platform.isWindows(), directions)
        TestApp.onFx { Navigator.pop() }
    }

    @Test
    fun addressSearchFromTheToolbarEndsWithTheLocatorAnswer() {
        openMap()
        val state = State.getInstance()
        val before = state.searchType
        try {
            TestApp.onFx {
                val screen = Navigator.visibleScreen() as BaseMapScreen
                state.searchType = State.SearchType.ADDRESS
                state.locationSearchResults.remove("Pall Mall")
                screen.filterText = "Pall Mall"
                BaseMapScreen::class.java.getDeclaredMethod("searchForLocation").apply { isAccessible = true }.invoke(screen)
            }
            // The world geocoder is out of reach from here, so the locator answers no candidates.
            TestApp.waitFor(90) { state.locationSearchResults["Pall Mall"] != null }
            assertTrue(state.locationSearchResults["Pall Mall"]!!.isEmpty())
        } finally {
            state.searchType = before
        }
    }

    @Test
    fun basemapsToolbarActionListsTheAppBasemapAndPickingItKeepsTheChoice() {
        openMap()
        TestApp.onFx { BasemapActionItemClick() }
        fun list() = Window.getWindows().filter { it !== Navigator.stage }.mapNotNull { it.scene?.root }
            .flatMap { TestApp.nodes(it) }.filterIsInstance<JFXListView<*>>().lastOrNull()
        TestApp.waitFor { list()?.lookupAll(".jfx-check-box")?.isNotEmpty() == true }
        val items = TestApp.onFx { list()!!.items.map { (it as com.welvavex.unity.data.BasemapListItem).value } }
        assertEquals(listOf("10"), items)
        TestApp.onFx { (list()!!.lookupAll(".jfx-check-box").first() as JFXCheckBox).fire() }
        TestApp.waitFor { ConfigData.getUserPreference(State.getInstance().currentUserId, "PREF_BASEMAP") == "10" }
        TestApp.waitFor { FxFeatureServicesManager.basemapDefinition?.basemapUrl?.endsWith("/Streets/MapServer") == true }
        TestApp.onFx { Window.getWindows().filter { it !== Navigator.stage }.forEach { it.hide() } }

        // Choose layers: hide the hydrants from the layers dialog of the overflow menu
        val hydrants = TestApp.onFx { SharedScreen.mapView.map.operationalLayers.first { it.name == "Hydrants" } }
        assertTrue(hydrants.isVisible)
        TestApp.onFx { SelectLayersAction() }
        TestApp.waitFor { list()?.items?.any { (it as MapLayerItem).layer === hydrants } == true }
        TestApp.onFx {
            val item = list()!!.items.first { (it as MapLayerItem).layer === hydrants } as MapLayerItem
            MapLayerJava.setVisibleSelection(item, false)
        }
        assertTrue(!hydrants.isVisible)
        val key = "PREF_LAYER_SELECTION_PREFIX" + TestApp.onFx { SharedScreen.mapViewController!!.layerIdentifier[hydrants] }
        assertEquals("false", ConfigData.getUserPreference(State.getInstance().currentUserId, 101, key))
        TestApp.onFx {
            val item = list()!!.items.first { (it as MapLayerItem).layer === hydrants } as MapLayerItem
            MapLayerJava.setVisibleSelection(item, true)
            Window.getWindows().filter { it !== Navigator.stage }.forEach { it.hide() }
        }
    }

    /** Takes the water network offline as the geodatabase generation does. */
    private fun generateWaterGeodatabase() {
        val url = TestApp.baseUrl + WATER
        GenerateGeodatabase.instance!!.initiateGeodatabaseGeneration(listOf(url))
        TestApp.waitFor { GenerateGeodatabase.instance!!.geodatabaseGenerationStatus[url] == GeodatabaseGenerationStatus.Generated }
    }

    class TraceResults {
        @Volatile var result: IsolateNetworkTaskResult? = null
        @Subscribe fun onTask(task: IsolateNetworkTask<*>) { (task.result as? IsolateNetworkTaskResult)?.let { result = it } }
    }

    @Test
    fun isolationTraceFromAFormScriptAction() {
        openMap()
        generateWaterGeodatabase()
        val workOrder = DomainItem.findByServerId(5003)!!
        val results = TraceResults().also { EventBus.getDefault().register(it) }
        try {
            val action = Action().apply {
                name = Result.ACTION_ISOLATE_NETWORK
                data = linkedMapOf<String, Any>(Result.EXTRA_ISOLATE_NETWORK_WORK_ORDER_ID to workOrder.id, Result.EXTRA_ISOLATE_NETWORK_SERVICE to 23L)
            }
            TestApp.onFx { BaseFormHelper.getInstance<Any>().launchAction(action, null, null, null) }
            TestApp.waitFor { results.result != null }
            val result = results.result!!
            assertEquals(com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS, result.status)
            assertEquals(setOf("H-0042", "H-0057"), result.isolatedHydrants.values.flatten().map { it.description }.toSet())
            assertEquals(1, result.areaAffected!!.size)
        } finally {
            EventBus.getDefault().unregister(results)
            TestApp.onFx { Navigator.popTo(AppScreen::class.java); SharedScreen.mapViewController!!.mapManager.mapState.clear() }
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
        }
    }

    @Test
    fun generatedGeodatabaseShowsInTheStatusListAndAnswersAssetSearch() {
        openMap()
        generateWaterGeodatabase()
        val url = TestApp.baseUrl + WATER
        assertTrue(File(State.getInstance().offlineGeodatabasePath).listFiles()!!.any { it.name.endsWith(".geodatabase") })
        val listed = TestApp.onFx {
            find(OfflineGeodatabaseStatusListPage {}.buildNode(BuildContext()), JFXListView::class.java)!!.items.size
        }
        assertTrue(listed >= 1)

        var found: Collection<FeatureListItem>? = null
        TestApp.onFx {
            AssetSearchManager.getInstance().queueSearch(FxMapAssetSearchAsyncTask(false, null, 101, "H-00")) { found = it.featureListItems.values }
        }
        TestApp.waitFor { found != null }
        assertEquals(4, found!!.size)
    }

    @Test
    fun drawAPointForAFormGeometryField() {
        openMap()
        val field = ConfigData.getAttributeDefinitionMapById(302)[30206L]!!
        var drawn: MapGeometry? = null
        val screen = TestApp.onFx {
            DrawFeatureScreen(null, null, field) { g, _ -> drawn = g }.also { Navigator.push(it) }
        }
        val controller = DrawFeatureScreen::class.java.getDeclaredField("viewController").apply { isAccessible = true }
        TestApp.waitFor { Navigator.visibleScreen() === screen && controller.get(screen) != null }
        Thread.sleep(1000)
        TestApp.onFx {
            val c = controller.get(screen) as MapDrawingViewController
            val p = GeometryEngine.project(Point(-0.15, 51.5, SpatialReferences.getWgs84()), SharedScreen.mapView.spatialReference) as Point
            c.geoViewDidTapAtScreenPointMapPoint(SharedScreen.mapView, SharedScreen.mapView.locationToScreen(p), p)
            c.onConfirmClicked(null)
        }
        TestApp.waitFor { drawn != null }
        val centre = com.welvavex.unity.map.BaseMapUtils.getInstance<Any, Any, Any>().project(drawn, com.esri.core.geometry.SpatialReference.create(4326)).centre
        assertEquals(-0.15, centre.x, 1e-6)
        assertEquals(51.5, centre.y, 1e-6)
    }
}
