/*
 * Shows an offline map: _buildNode puts a navigation toolbar above a new MapView and keeps a
 * reference to that view, and onCreate builds a basemap from a tile package under the platform's
 * external cache root and attaches it. The map is attached only if _buildNode ran first, since
 * otherwise mapView is still null and the null-checked assignment does nothing. A geodatabase from
 * the same cache root then loads on a background coroutine.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.data.TileCache
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.view.MapView
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import java.io.File
import javafx.scene.Node
import javafx.scene.layout.BorderPane
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MapScreen : Screen() {
    private val basemapTPKFilename = "Customer_Basemap_Offline_1.7.tpk"
    private val geoDatabaseFilename =
        "mobile_customerwater_org_gis_Unity_ReclaimedWater_7.8.geodatabase"
    private var mapView: MapView? = null
    private var arcGISMap: ArcGISMap? = null
    private var geodatabase: Geodatabase? = null

    override fun onCreate() {
        val platform = Platform.getInstance() as FxPlatform
        val cachePath = platform.externalCacheRoot.absolutePath

        // The tile package is read from the "Maps/" folder under the cache root, and the
        // geodatabase from its sibling "geodb/" folder.
        val tileCache = TileCache("$cachePath/Maps/$basemapTPKFilename")
        val tpkLayer = ArcGISTiledLayer(tileCache)
        val basemap = Basemap(tpkLayer)
        arcGISMap = ArcGISMap(basemap)

        mapView?.map = arcGISMap

        LogUtils.i("before loadTime")
        // geodatabase stays null until this coroutine finishes, and stays null afterwards if
        // loading did not reach LOADED.
        GlobalScope.launch {
            geodatabase = loadGeodatabase("$cachePath/geodb/$geoDatabaseFilename")
        }
    }

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            top = NavigationToolbar("Map").buildNode(BuildContext())
            center = MapView().apply {
                mapView = this
            }
        }
    }

    /**
     * Turns the listener-based load into a suspend call: the coroutine waits until the
     * done-loading listener fires, then resumes with the geodatabase or with null for any other
     * load status.
     */
    private suspend fun loadGeodatabase(pathname: String): Geodatabase? = suspendCoroutine { co ->
        val geodb = Geodatabase(File(pathname).absolutePath)
        geodb.addDoneLoadingListener {
            // zero-length delay before resuming with the load result
            runBlocking { delay(0) }

            if (geodb.loadStatus == LoadStatus.LOADED) {
                co.resume(geodb)
            } else {
                co.resume(null)
            }
        }
        geodb.loadAsync()
    }
}
