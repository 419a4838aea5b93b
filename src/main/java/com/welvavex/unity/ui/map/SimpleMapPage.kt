/*
 * Builds a JavaFX MapView screen that shows an offline tiled basemap read from the platform's
 * external cache, then loads a geodatabase from the same cache in the background. _buildNode
 * creates the view, stores it in mapView and then calls onCreate, so the view exists when onCreate
 * assigns the map. The geodatabase field stays null until the background load finishes, and also
 * stays null if that load fails. A unique-value renderer maps each work order status group to a
 * picture marker symbol.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.data.TileCache
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.UniqueValueRenderer
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.db.config.WorkOrderStatusGroupData
import java.io.File
import javafx.scene.Node
import javafx.scene.image.Image
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SimpleMapPage: Screen() {

    /**
     * Tile package file name, resolved under the cache root's Maps folder.
     */
    private val basemapTPKFilename = "Customer_Basemap_Offline_1.7.tpk"
    /**
     * Geodatabase file name, resolved under the cache root's geodb folder.
     */
    private val geoDatabaseFilename = "mobile_customerwater_org_gis_Unity_ReclaimedWater_7.8.geodatabase"
    private var mapView: MapView? = null
    private var arcGISMap: ArcGISMap? = null
    /**
     * Written from a coroutine once loading ends; it holds null while loading runs and when
     * loading fails.
     */
    private var geodatabase: Geodatabase? = null

    override fun _buildNode(context: BuildContext): Node {
        return MapView().apply {
            // Stored before onCreate runs, because onCreate assigns the map through this field.
            mapView = this

            onCreate()
        }
    }

    override fun onCreate() {
        // The cast throws ClassCastException if the platform instance is not an FxPlatform.
        val platform = Platform.getInstance() as FxPlatform
        val cachePath = platform.externalCacheRoot.absolutePath

        val tileCache = TileCache(cachePath + "/Maps/" + basemapTPKFilename)
        val tiledLayer = ArcGISTiledLayer(tileCache)
        val basemap = Basemap(tiledLayer)
        arcGISMap = ArcGISMap(basemap)
        // If onCreate runs without a built view, mapView is null and the map is only kept in
        // arcGISMap.
        mapView?.map = arcGISMap

        GlobalScope.launch {
            // Runs off the calling thread, and the field is assigned only after the load listener
            // resumes the coroutine.
            geodatabase = loadGeodatabase("$cachePath/geodb/$geoDatabaseFilename")
        }
    }

    /**
     * Loads the geodatabase at the provided pathname using a coroutine; resumes with null if loading fails.
     */
    private suspend fun loadGeodatabase(pathname: String?): Geodatabase? {
        return suspendCoroutine { continuation->
            val geodatabase = Geodatabase(File(pathname).absolutePath)
            // The listener runs when loading ends, whether it succeeded or failed, and resumes the
            // suspended caller in both cases.
            geodatabase.addDoneLoadingListener {

                runBlocking {
                    delay(0)
                }

                // Resume with the geodatabase only if it loaded
                if (geodatabase.loadStatus == LoadStatus.LOADED) {
                    continuation.resume(geodatabase)
                } else {
                    continuation.resume(null)
                }
            }
            // Loading starts only after the listener is attached, so the listener sees the result.
            geodatabase.loadAsync()
        }
    }

    /**
     * Picks a marker by each feature's workOrderStatusGroup value, and UNKNOWN reuses the
     * not-started image, so both statuses look the same.
     */
    private fun makeChildDomainItemRenderer(): UniqueValueRenderer {
        return UniqueValueRenderer().apply {
            fieldNames.add("workOrderStatusGroup")
            uniqueValues.apply {
                add(makeUniqueValue(WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED.getName(),
                    "asset_map_status_notstarted_normal"))
                add(makeUniqueValue(WorkOrderStatusGroupData.Name.MOBILE_STARTED.getName(),
                    "asset_map_status_inprogress_normal"))
                add(makeUniqueValue(WorkOrderStatusGroupData.Name.MOBILE_COMPLETED.getName(),
                    "asset_map_status_completed_normal"))
                add(makeUniqueValue(WorkOrderStatusGroupData.Name.MOBILE_FAILED.getName(),
                    "asset_map_status_failed_normal"))
                add(makeUniqueValue(WorkOrderStatusGroupData.Name.UNKNOWN.getName(),
                    "asset_map_status_notstarted_normal"))
            }
        }
    }

    private fun makeUniqueValue(value: String, image: String): UniqueValueRenderer.UniqueValue {
        val symbol = PictureMarkerSymbol(Image("Images/Asset Status.xcassets/$image.imageset/$image@2x.png")).apply {
            width = 30.0f
            height = 37.5f
            offsetY = 16.0f
        }
        // Empty label and description; the single-element value list lines up with the renderer's
        // one field name.
        return UniqueValueRenderer.UniqueValue("", "", symbol, listOf(value))
    }
}
