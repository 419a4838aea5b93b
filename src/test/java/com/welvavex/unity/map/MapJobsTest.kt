/*
 * UI tests that drive the map part of the program much as a user would: signing in, opening app
 * 101's map, tapping hydrants, searching, choosing basemaps and layers, downloading and generating
 * geodatabases, drawing a point and dragging the map. A few tests instead call a service directly,
 * for geocoder failure, tiled map JSON and a cut-off token reply. Each UI read or write goes
 * through TestApp.onFx, and each test moves on only once TestApp.waitFor sees the expected screen
 * or state. The tests share the signed-in user, Navigator's screen stack and SharedScreen's map,
 * so openMap must run before anything that reads SharedScreen.mapViewController. Tests that change
 * shared state put it back in finally blocks.
 */
package com.welvavex.unity.map

import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListView
import javafx.stage.Window
import com.welvavex.unity.ui.appscreen.BasemapActionItemClick
import com.welvavex.unity.ui.appscreen.SelectLayersAction
import com.welvavex.unity.ui.featurelayers.LayerUtil
import com.welvavex.unity.ui.featurelayers.MapLayerJava
import com.welvavex.unity.ui.mapmanager.porting.MapLayerItem
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.json.arcgis.TiledMapDefinitionJson
import com.welvavex.util.android.JsonUtils
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.ws.IsolateNetworkTask
import com.welvavex.unity.ws.webmap.WebMapAPIService
import com.sun.net.httpserver.HttpServer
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
import com.welvavex.unity.ui.mapmanager.FxFeatureServicesManager
import com.welvavex.unity.ws.SyncTest
import com.welvavex.unity.forms.FormJobsTest
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.appscreen.RestoreNotificationsAction
import com.welvavex.unity.ui.artifactdownload.ArtifactDownloadScreen
import com.esri.arcgisruntime.tasks.geocode.GeocodeResult
import com.jfoenix.controls.JFXRadioButton
import com.jfoenix.controls.JFXTextField
import com.welvavex.common.Platform
import javafx.scene.control.ButtonBase
import javafx.scene.control.Labeled
import com.welvavex.util.arcgis.GenerateGeodatabase
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import javafx.event.EventType
import javafx.geometry.Point2D
import javafx.scene.Node
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import com.welvavex.unity.ui.mapmanager.porting.MapViewController
import javafx.scene.Parent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.welvavex.unity.ui.map.FxLocationSearch
import com.welvavex.unity.ui.map.MapPage
import com.welvavex.unity.model.config.ArtifactType

class MapJobsTest {

    /**
     * Helpers that other test classes also call, for example MapWorkOrdersTest through openMap.
     */
    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()

        /** Signs in and opens the hydrant app's map, as a tap on its tile does. */
        fun openMap() {
            // Signing in first means the module check below reads the signed-in user's State.
            SyncTest.signIn()
            // Relaunches only when the visible screen is not an AppScreen or the current module is
            // not 101, so a map already open from an earlier test is reused.
            if (TestApp.onFx { Navigator.visibleScreen() !is AppScreen || State.getInstance().currentModuleId != 101L }) {
                TestApp.onFx { AppChooserManager.getInstance().launchApp(101, null, null) }
            }
            // Requires both an AppScreen and a map controller with non-null workOrderLayers, so
            // callers can rely on SharedScreen.mapViewController being set.
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen && SharedScreen.mapViewController?.workOrderLayers != null }
            hydrantsShow()
        }

        /** Waits until the showing map's hydrants are there, as a user sees them before tapping or dragging over them. */
        fun hydrantsShow() {
            // Matches the layer by name and requires its feature table to be LOADED; because &&
            // short-circuits, the FeatureLayer cast runs only on the layer named Hydrants.
            TestApp.waitFor { SharedScreen.mapView.map.operationalLayers.any { it.name == "Hydrants" && (it as FeatureLayer).featureTable.loadStatus == LoadStatus.LOADED } }
        }

        /** Taps the map where the given WGS84 point is. */
        fun tap(x: Double, y: Double) = TestApp.onFx {
            // The !! fails if no map controller exists, so tap is only valid after openMap.
            val c = SharedScreen.mapViewController!!
            // x is longitude and y is latitude in WGS84; the point is projected into the map
            // view's spatial reference, and locationToScreen then gives the matching screen point,
            // so both arguments describe one place, for example tap(-0.17, 51.48).
            val p = GeometryEngine.project(Point(x, y, SpatialReferences.getWgs84()), c.mapView.spatialReference) as Point
            c.geoViewDidTapAtScreenPointMapPoint(c.mapView, c.mapView.locationToScreen(p), p)
        }

        /**
         * Depth-first search: it returns the node itself when it has the type, otherwise the first
         * match among the children in order, or null when a leaf does not match.
         */
        fun <T> find(node: Node, type: Class<T>): T? = when {
            type.isInstance(node) -> type.cast(node)
            node is Parent -> node.childrenUnmodifiable.firstNotNullOfOrNull { find(it, type) }
            else -> null
        }

        /**
         * A path relative to TestApp.baseUrl; generateWaterGeodatabase puts the base in front of
         * it.
         */
        const val WATER = "/data/arcgis/rest/services/Water/FeatureServer"

        /**
         * Takes the geodatabase the artifact server offers as a user does: Restore notifications, the
         * notice's Download, the download screen's DOWNLOAD and OK; then back into the app through the
         * app chooser, which opens the downloaded geodatabases afresh (other tests may have left older
         * ones open).
         */
        fun downloadOfferedGeodatabase() {
            // The download steps run only while artifact 902 is not Installed, so a second call in
            // the same run only reopens the app.
            if (Artifact.findById(902)?.status != Artifact.Status.Installed) {
                val download = TestApp.onFx { Platform.getInstance().getString(R.string.download_artifacts) }
                // The notice waits for an answer, so it is raised without waiting on the JavaFX thread
                javafx.application.Platform.runLater { RestoreNotificationsAction() }
                // Presses the notice's button, whose text is the same download string.
                FormJobsTest.press(download)
                // The download screen's own DOWNLOAD, in the main window
                val onScreen = { TestApp.nodes(Navigator.stage.scene.root).firstOrNull { it is ButtonBase && it.text.equals(download, true) && it.isVisible } as ButtonBase? }
                // Waits for both the download screen and its visible button, because the screen
                // can show before the button can be found.
                TestApp.waitFor { Navigator.visibleScreen() is ArtifactDownloadScreen && onScreen() != null }
                TestApp.onFx { onScreen()!!.fire() }
                FormJobsTest.press(TestApp.onFx { Platform.getInstance().getString(R.string.ok) })
                // Done only when the download screen has gone and artifact 902 reports Installed.
                TestApp.waitFor { Navigator.visibleScreen() !is ArtifactDownloadScreen && Artifact.findById(902)?.status == Artifact.Status.Installed }
            }
            // The relaunch of app 101 is passed to popTo as its block after popping back to the
            // app chooser.
            TestApp.onFx { Navigator.popTo(AppChooserScreen::class.java) { AppChooserManager.getInstance().launchApp(101, null, null) } }
            // The same readiness condition as openMap.
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen && SharedScreen.mapViewController?.workOrderLayers != null }
        }
    }

    /**
     * A tap on the hydrant at -0.17, 51.48 must open its asset detail screen.
     */
    @Test
    fun tapOnAHydrantOpensItsFeatureDetail() {
        openMap()
        tap(-0.17, 51.48)
        TestApp.waitFor { Navigator.visibleScreen() is AssetDetailScreen }
        // navigationToolbar is a private field, so it is read by reflection with access enabled.
        val toolbar = AssetDetailScreen::class.java.getDeclaredField("navigationToolbar").apply { isAccessible = true }
        // Waits for the toolbar to have actions before its overflow actions are read below.
        TestApp.waitFor { (toolbar.get(Navigator.visibleScreen()) as NavigationToolbar?)?.actions?.isNotEmpty() == true }
        // Directions are offered on Windows only, through its maps app.
        val directions = TestApp.onFx { (toolbar.get(Navigator.visibleScreen()) as NavigationToolbar).overflowActions.any { it.titleId == R.string.get_directions } }
        // Directions must be offered exactly when the platform is Windows, neither more nor less.
        assertEquals(com.welvavex.common.Platform.isWindows(), directions)
        // Pops the detail screen so the map is visible again for later tests.
        TestApp.onFx { Navigator.pop() }
    }

    /** Searches from the map toolbar as a user does: Search, the search type, then the text. */
    private fun search(typeId: Int, text: String) {
        val type = TestApp.onFx { Platform.getInstance().getString(typeId) }
        // The Search button is pressed only when the wanted type's radio button is not already
        // visible, so a search panel left open by an earlier call is reused rather than pressed
        // again.
        if (TestApp.onFx { FormJobsTest.nodes().none { it is JFXRadioButton && it.text == type && it.isVisible } }) {
            FormJobsTest.press(TestApp.onFx { Platform.getInstance().getString(R.string.search_hint) })
        }
        TestApp.waitFor { FormJobsTest.nodes().any { it is JFXRadioButton && it.text == type && it.isVisible } }
        // Choosing the type and entering the text happen in one block on the JavaFX thread, so the
        // type is set before the text.
        TestApp.onFx {
            (FormJobsTest.nodes().first { it is JFXRadioButton && it.text == type } as JFXRadioButton).fire()
            FormJobsTest.nodes().filterIsInstance<JFXTextField>().first { it.isVisible && it.promptText == Platform.getInstance().getString(R.string.search_hint) }.text = text
        }
    }

    /** The titles the map's search results list shows. */
    private fun results() = TestApp.nodes(SharedScreen.mapResultsList!!).filterIsInstance<Labeled>().mapNotNull { it.text }.toList()

    @Test
    fun toolbarSearchFindsHydrantsOfTheOfferedGeodatabaseAndSeededAddresses() {
        openMap()
        downloadOfferedGeodatabase()
        // Each id is searched in turn on the same open panel.
        for (id in listOf("H-0057", "H-0042")) {
            search(R.string.search_type_assets, id)
            TestApp.waitFor { results().contains(id) }
            // No other title beginning "H-00" may appear, so an asset search returns only the
            // hydrant it names.
            assertTrue(TestApp.onFx { results() }.none { it.startsWith("H-00") && it != id })
        }
        // Addresses come from the world geocoder, here the stand-in's (arcgisruntime.worldGeocoder, set by TestApp)
        TestApp.onFx { State.getInstance().locationSearchResults.remove("Cheapside") }
        // The cached "Cheapside" entry was removed just before, so the result must come from a
        // fresh geocode rather than from State's cache.
        search(R.string.search_type_address, "Cheapside")
        // Passes a limit of 90 to waitFor, longer than the other waits here, for the geocoder's
        // answer.
        TestApp.waitFor(90) { results().contains("Cheapside, London, EC2V 6AA") }
        // single() fails unless the cache holds exactly one result for the text.
        val found = State.getInstance().locationSearchResults["Cheapside"]!!.single() as GeocodeResult
        assertEquals(51.5134, found.displayLocation.y, 1e-6)
        // Closes the results so the next search starts from the plain map.
        TestApp.onFx { (Navigator.visibleScreen() as BaseMapScreen).dismissSearchResults() }
    }

    /**
     * A geocoder that cannot load must still call back, and with an empty list.
     */
    @Test
    fun addressSearchAnswersWhenTheGeocoderFailsToLoad() {
        TestApp.start()
        // Keeps the configured geocoder URL so the finally block can put it back.
        val world = System.getProperty("arcgisruntime.worldGeocoder")
        // A geocode service that answers every request with an error, so the locator fails to load
        System.setProperty("arcgisruntime.worldGeocoder", "${TestApp.baseUrl}/geocode/arcgis/rest/services/Nowhere/GeocodeServer")
        val reported = LinkedBlockingQueue<List<GeocodeResult>>()
        // The property is restored in finally even if getGeocodeResults throws.
        try {
            FxLocationSearch.getGeocodeResults("Cheapside", null) { reported.add(it) }
        } finally {
            System.setProperty("arcgisruntime.worldGeocoder", world)
        }
        // poll returns null if nothing is reported within 30 seconds, which fails the equality, so
        // the callback must answer rather than stay silent.
        assertEquals(emptyList<GeocodeResult>(), reported.poll(30, TimeUnit.SECONDS))
    }

    @Test
    fun workOrderResultsShowTheirAddress() {
        openMap()
        search(R.string.search_type_workorder, "WO-5003")
        TestApp.waitFor { results().contains("WO-5003") }
        // A second result line must start with the work order's street address.
        assertTrue(TestApp.onFx { results() }.any { it.startsWith("Birdcage Walk, London") })
        TestApp.onFx { (Navigator.visibleScreen() as BaseMapScreen).dismissSearchResults() }
    }

    @Test
    fun basemapsToolbarActionListsTheAppBasemapAndPickingItKeepsTheChoice() {
        openMap()
        // Constructing the action opens the basemap list in a window other than the main stage.
        TestApp.onFx { BasemapActionItemClick() }
        fun list() = Window.getWindows().filter { it !== Navigator.stage }.mapNotNull { it.scene?.root }
            .flatMap { TestApp.nodes(it) }.filterIsInstance<JFXListView<*>>().lastOrNull()
        // list() takes the last JFXListView among the windows other than the main stage; waiting
        // for check boxes means its rows have been built.
        TestApp.waitFor { list()?.lookupAll(".jfx-check-box")?.isNotEmpty() == true }
        val items = TestApp.onFx { list()!!.items.map { (it as com.welvavex.unity.data.BasemapListItem).value } }
        // App 101 offers exactly one basemap, whose value is "10".
        assertEquals(listOf("10"), items)
        TestApp.onFx { (list()!!.lookupAll(".jfx-check-box").first() as JFXCheckBox).fire() }
        // Picking it stores "10" as the user's PREF_BASEMAP.
        TestApp.waitFor { ConfigData.getUserPreference(State.getInstance().currentUserId, "PREF_BASEMAP") == "10" }
        // The basemap definition then points at the Streets map service.
        TestApp.waitFor { FxFeatureServicesManager.basemapDefinition?.basemapUrl?.endsWith("/Streets/MapServer") == true }
        // Closes the basemap window so that list() below finds the layers dialog's list and not
        // the basemap one.
        TestApp.onFx { Window.getWindows().filter { it !== Navigator.stage }.forEach { it.hide() } }

        // Choose layers: hide the hydrants from the layers dialog of the overflow menu
        val hydrants = TestApp.onFx { SharedScreen.mapView.map.operationalLayers.first { it.name == "Hydrants" } }
        assertTrue(hydrants.isVisible)
        TestApp.onFx { SelectLayersAction() }
        // Layer items are compared by identity (===) with the map's own Hydrants layer.
        TestApp.waitFor { list()?.items?.any { (it as MapLayerItem).layer === hydrants } == true }
        TestApp.onFx {
            val item = list()!!.items.first { (it as MapLayerItem).layer === hydrants } as MapLayerItem
            MapLayerJava.setVisibleSelection(item, false)
        }
        // Asserted without waiting, since setVisibleSelection ran to its end inside the onFx block
        // before this line.
        assertTrue(!hydrants.isVisible)
        // The preference key is the prefix followed by the controller's identifier for the layer.
        val key = "PREF_LAYER_SELECTION_PREFIX" + TestApp.onFx { SharedScreen.mapViewController!!.layerIdentifier[hydrants] }
        // Read for the user and module 101, so the layer choice is stored per user and per app.
        assertEquals("false", ConfigData.getUserPreference(State.getInstance().currentUserId, 101, key))
        // Shows the hydrants again and closes the dialog, so later tests find the layer visible.
        TestApp.onFx {
            val item = list()!!.items.first { (it as MapLayerItem).layer === hydrants } as MapLayerItem
            MapLayerJava.setVisibleSelection(item, true)
            Window.getWindows().filter { it !== Navigator.stage }.forEach { it.hide() }
        }
    }

    @Test
    fun layerListOfTheOpenAppKeepsItAsTheCurrentApp() {
        openMap()
        // Listing the layers must leave 101 as the current module.
        val selections = TestApp.onFx { LayerUtil.getLayers() }
        assertEquals(101L, State.getInstance().currentModuleId)
        // The open app's layers have ids 30, 31 and 32, compared as a set so order does not
        // matter.
        assertEquals(setOf(30L, 31L, 32L), selections.map { it.id }.toSet())
    }

    @Test
    fun offlineBasemapOfTheMapPageIsTheSavedOneOfSeveralDownloaded() {
        // Only a sign-in is needed; no map is opened.
        SyncTest.signIn()
        val user = State.getInstance().currentUserId
        // Kept so the finally block can restore the user's basemap choice.
        val before = ConfigData.getUserPreference(user, "PREF_BASEMAP")
        // Adds two installed and active basemap-cache artifacts, ids 9800 and 9801 (9800 + i for i
        // = 0 and 1).
        val maps = listOf("North", "South").mapIndexed { i, name ->
            Artifact(9800L + i, name, name, "1.0", ArtifactType.Type.BasemapCache, Artifact.Status.Installed, false,
                Artifact.DownloadType.manual, Artifact.DownloadType.manual).apply { isActive = true; Artifact.TABLE.insert(false, this) }
        }
        try {
            // The user's choice is the one that is not listed first
            val listedFirst = State.getInstance().queryLatestBasemapArtifacts().values.first().name
            // Choosing the one that is not listed first means the result cannot come from simply
            // taking the first artifact.
            val chosen = maps.first { it.name != listedFirst }.fileName
            ConfigData.insertOrUpdateUserPreference(user, "PREF_BASEMAP", chosen)
            // getOfflineBasemapFileName is not public, so it is reached by reflection.
            val offline = MapPage::class.java.getDeclaredMethod("getOfflineBasemapFileName").apply { isAccessible = true }
            // Called on a new MapPage on the JavaFX thread; it must return the saved file name.
            assertEquals(chosen, TestApp.onFx { offline.invoke(MapPage()) })
            // Reading the offline basemap must leave the preference unchanged.
            assertEquals(chosen, ConfigData.getUserPreference(user, "PREF_BASEMAP"))
        } finally {
            // The ids are passed as strings for the two placeholders.
            Artifact.TABLE.delete(false, "id IN (?, ?)", arrayOf("9800", "9801"))
            // A missing earlier preference is written back as an empty string.
            ConfigData.insertOrUpdateUserPreference(user, "PREF_BASEMAP", before ?: "")
        }
    }

    /** Takes the water network offline as the geodatabase generation does. */
    private fun generateWaterGeodatabase() {
        val url = TestApp.baseUrl + WATER
        GenerateGeodatabase.instance!!.initiateGeodatabaseGeneration(listOf(url))
        // Waits on this url's own entry in the status map until it reads Generated.
        TestApp.waitFor { GenerateGeodatabase.instance!!.geodatabaseGenerationStatus[url] == GeodatabaseGenerationStatus.Generated }
    }

    /**
     * Collects isolation results that IsolateNetworkTask events carry over EventBus.
     */
    class TraceResults {
        /**
         * Volatile because the event may be delivered on another thread than the one that reads
         * result.
         */
        @Volatile var result: IsolateNetworkTaskResult? = null
        /**
         * Events without a result are ignored; a later result replaces an earlier one.
         */
        @Subscribe fun onTask(task: IsolateNetworkTask<*>) { task.result?.let { result = it } }
    }

    @Test
    fun isolationTraceFromTheWorkOrdersIsolateNetworkAction() {
        openMap()
        downloadOfferedGeodatabase()
        val results = TraceResults().also { EventBus.getDefault().register(it) }
        try {
            // The seeded "Isolate network" action runs its script, whose result launches the trace (BaseFormHelper.launchAction)
            FormJobsTest.openItem(5003)
            // Presses the work order's seeded action button by its text.
            FormJobsTest.press("Isolate network")
            TestApp.waitFor { results.result != null }
            val result = results.result!!
            // The trace must end with SUCCESS, not just with some result.
            assertEquals(com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS, result.status)
            // Hydrants from every entry of the map are flattened and compared by description as a
            // set.
            assertEquals(setOf("H-0042", "H-0057"), result.isolatedHydrants.values.flatten().map { it.description }.toSet())
            assertEquals(1, result.areaAffected!!.size)
            // The map shows the affected area and the traced hydrants, and lists the hydrants
            TestApp.waitFor { SharedScreen.mapViewController!!.drawingLayer.graphics.size == 3 }
            // The traced hydrants must also appear in the map's results list.
            TestApp.waitFor { results().containsAll(listOf("H-0042", "H-0057")) }
        } finally {
            // Unregistered in finally, so events from later tests do not reach this object.
            EventBus.getDefault().unregister(results)
            // Pops back to the app screen and clears the map state the trace drew.
            TestApp.onFx { Navigator.popTo(AppScreen::class.java); SharedScreen.mapViewController!!.mapManager.mapState.clear() }
            // then off the work order's detail, back to the app's list
            TestApp.waitFor { Navigator.visibleScreen().also { if (it is AssetDetailScreen) Navigator.pop() } is AppScreen }
        }
    }

    @Test
    fun generatedGeodatabaseShowsInTheStatusList() {
        openMap()
        // Generates the water geodatabase first, so the status list has at least one entry to
        // show.
        generateWaterGeodatabase()
        // listFiles() returns null if the offline folder does not exist, and the !! then fails the
        // test.
        assertTrue(File(State.getInstance().offlineGeodatabasePath).listFiles()!!.any { it.name.endsWith(".geodatabase") })
        val listed = TestApp.onFx {
            // The page is built with an empty callback and a new BuildContext, then searched for
            // its list.
            find(OfflineGeodatabaseStatusListPage {}.buildNode(BuildContext()), JFXListView::class.java)!!.items.size
        }
        // At least one row rather than exactly one, since other tests may have generated more
        // geodatabases.
        assertTrue(listed >= 1)
    }

    @Test
    fun drawAPointForAFormGeometryField() {
        openMap()
        // Attribute 30206 of definition 302 is the form geometry field to draw.
        val field = ConfigData.getAttributeDefinitionMapById(302)[30206L]!!
        // Set by the screen's callback once a geometry is confirmed.
        var drawn: MapGeometry? = null
        val screen = TestApp.onFx {
            DrawFeatureScreen(null, null, field) { g, _ -> drawn = g }.also { Navigator.push(it) }
        }
        // viewController is private and is set only after the screen is shown, so the wait below
        // checks it too.
        val controller = DrawFeatureScreen::class.java.getDeclaredField("viewController").apply { isAccessible = true }
        TestApp.waitFor { Navigator.visibleScreen() === screen && controller.get(screen) != null }
        // A fixed one-second pause after the screen shows, before the tap.
        Thread.sleep(1000)
        TestApp.onFx {
            val c = controller.get(screen) as MapDrawingViewController
            val p = GeometryEngine.project(Point(-0.15, 51.5, SpatialReferences.getWgs84()), SharedScreen.mapView.spatialReference) as Point
            // The drawing controller gets the tap in the map view's spatial reference, as in
            // tap(), then the drawing is confirmed.
            c.geoViewDidTapAtScreenPointMapPoint(SharedScreen.mapView, SharedScreen.mapView.locationToScreen(p), p)
            c.onConfirmClicked(null)
        }
        TestApp.waitFor { drawn != null }
        // Projects the drawn geometry back to WGS84 (4326), so its centre can be compared with the
        // tapped -0.15, 51.5.
        val centre = com.welvavex.unity.map.BaseMapUtils.getInstance<Any, Any, Any>().project(drawn, com.esri.core.geometry.SpatialReference.create(4326)).centre
        assertEquals(-0.15, centre.x, 1e-6)
        assertEquals(51.5, centre.y, 1e-6)
    }

    @Test
    fun draggingTheMapMovesItWithThePointer() {
        openMap()
        val v = SharedScreen.mapView
        // A class name of MapViewController plus "$" is a nested or anonymous class of it, so the
        // wait lasts until the controller has installed its own interaction listener.
        TestApp.waitFor { v.interactionListener.javaClass.name.startsWith(MapViewController::class.java.name + "$") }
        // The MouseEvent has scene and screen coordinates of (x, 300), the primary button down,
        // and stillSincePress true only at the press point x = 300.
        fun drag(type: EventType<MouseEvent>, x: Double) = v.fireEvent(MouseEvent(type, x, 300.0, x, 300.0,
            MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, x == 300.0, null))
        // The map location under (300, 300) before the drag.
        val grabbed = TestApp.onFx { v.screenToLocation(Point2D(300.0, 300.0)) }
        // Press, a drag of 40 pixels to the right, then release.
        TestApp.onFx { drag(MouseEvent.MOUSE_PRESSED, 300.0); drag(MouseEvent.MOUSE_DRAGGED, 340.0); drag(MouseEvent.MOUSE_RELEASED, 340.0) }
        // The grabbed location must now lie under the pointer at x = 340, within 1 pixel.
        assertEquals(340.0, TestApp.onFx { v.locationToScreen(grabbed) }.x, 1.0)
    }

    @Test
    fun aTiledServiceWithNoMinimumScaleIsAccepted() {
        // As a map server answers ?f=pjson: minScale 0 means no limit when zooming out.
        val json = """{"mapName": "Streets", "units": "esriDecimalDegrees", "minScale": 0, "maxScale": 1128.497176,
            "spatialReference": {"wkid": 4326},
            "fullExtent": {"xmin": -0.2, "ymin": 51.45, "xmax": -0.05, "ymax": 51.55, "spatialReference": {"wkid": 4326}}}"""
        // validate() must not throw for minScale 0.
        JsonUtils.getSharedObjectMapper().readValue(json, TiledMapDefinitionJson::class.java).validate()
    }

    @Test
    fun webMapTokenRequestAnswersWhenTheConnectionDropsInItsBody() {
        TestApp.start()
        // A portal that promises a longer token reply than it sends, then drops the connection
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val part = "{\"token\":\"abc".toByteArray()
            // Declares 100 more bytes than it sends: the 13-byte body is announced as 113.
            exchange.sendResponseHeaders(200, part.size + 100L)
            // Closing the body after the short write ends the exchange before the promised length
            // arrives.
            exchange.responseBody.use { it.write(part) }
        }
        server.start()
        try {
            // Runs the call on another thread and fails the test if it takes more than 20 seconds,
            // so a hanging read cannot block the suite.
            val answer = assertTimeoutPreemptively(Duration.ofSeconds(20), ThrowingSupplier {
                WebMapAPIService().fetchAuthToken("http://127.0.0.1:${server.address.port}/", "${TestApp.baseUrl}/data/arcgis/rest/services/Streets/MapServer")
            })
            // fetchAuthToken returns a Result, and the dropped body must make it a failure.
            assertTrue(answer.isFailure)
        } finally {
            // stop(0) closes the server at once, even if the assertion failed.
            server.stop(0)
        }
    }
}
