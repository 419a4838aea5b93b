package com.welvavex.unity.ui.mapmanager

import android.util.Log
import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.arcgisservices.LabelDefinition
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.data.TileCache
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.layers.GroupLayer
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.loadable.Loadable
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.symbology.Renderer
import com.google.common.collect.LinkedListMultimap
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.GenerateGeodatabaseCompleteEvent
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.ConfigDataKt
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.config.BasemapDefinitionData
import com.welvavex.unity.db.config.FeatureLayerDefinitionData
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.LayerInternalKey
import com.welvavex.unity.ui.appscreen.BaseMapScreen
import com.welvavex.unity.ui.login.FxAgoUtils
import com.welvavex.unity.ui.mapmanager.porting.BaseMapViewController
import com.welvavex.unity.ui.mapmanager.porting.loadGeoDatabaseTables
import com.welvavex.unity.ws.BasemapDownloadTask
import com.welvavex.util.arcgis.FxGeodatabaseCache
import com.welvavex.util.arcgis.FxGeodatabaseWrapper
import com.welvavex.util.arcgis.FxMapUtils
import com.welvavex.util.arcgis.GeodatabaseCache
import com.welvavex.util.arcgis.GeodatabaseTableWrapper

import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe

/**
 * FxFeatureServicesManager map manager for FeatureServices mode
 */
class FxFeatureServicesManager(val baseMapViewController: BaseMapViewController) :
    FxMapManager(baseMapViewController) {

    /**
     * True until the first mapViewWillAppear call; that call is skipped because mapViewDidLoad has
     * already loaded the basemap, and each later appearance reloads it.
     */
    private var firstLoad = true
    /**
     * Identifier of the basemap currently in use: either a map layer ID written as a decimal
     * string or the name of a local basemap. It is compared with the PREF_BASEMAP preference to
     * decide whether a reload is needed.
     */
    private var basemapStr: String? = null
    /**
     * Callback to run once the next basemap load finishes, or once resolution finds nothing to
     * change. It is cleared before it runs, so each stored callback fires at most once, and a
     * newer non-null callback replaces one that has not run yet.
     */
    private var postLoadBasemapCallback: Runnable? = null

    /**
     * Tiled or map image layer built by createBaseLayer and wrapped in the Basemap; the
     * done-loading listener reads it again to get the full extent for the initial viewpoint.
     */
    private var baseLayer: Layer? = null

    /**
     * Configured map layer the current basemap came from, or null when a local basemap is used; it
     * supplies credentials and the layer name in createBaseLayer.
     */
    private var baseMapLayer: MapLayer? = null

    /**
     * Runs reloadAssetLayer on the default dispatcher. After cancelJobs cancels it, later launch
     * calls start already-cancelled jobs, so no further asset reloads run in this instance.
     */
    val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Non-spatial feature tables that postAddGeoDatabaseLayers copies into the map's table
     * collection; null is treated as an empty list.
     */
    var tables: MutableList<ArcGISFeatureTable>? = null

    // Members
    val basemapDefinition: BasemapDefinitionData?
        get() = Companion.basemapDefinition

    // Overrides
    override fun mapViewDidLoad() {
        // First display loads the basemap, and its callback, postLoadBasemap, then rebuilds every
        // operational layer.
        loadMapLayers()
    }

    private fun loadMapLayers() {
        loadBaseMap(Runnable { this.postLoadBasemap() })
    }

    /**
     * The first call only clears firstLoad. Later calls go through the preference check in
     * loadBaseMap(callback), so when the saved basemap is unchanged nothing happens and
     * zoomMapOnRefresh is not even stored.
     */
    override fun mapViewWillAppear() {
        if (!firstLoad) {
            // On later appearances a changed basemap is reloaded and only the pending zoom is
            // reapplied; operational layers are rebuilt only if the spatial reference changed.
            loadBaseMap(Runnable { this.zoomMapOnRefresh() })
        } else {
            firstLoad = false
        }
    }

    override fun mapViewWillDisappear() {

    }

    /**
     * Null until a basemap definition has been resolved.
     */
    override fun getFullExtent(): MapGeometry? {
        return basemapDefinition?.getFullExtent()
    }


    override fun getMaxScale(): Double? {
        return basemapDefinition?.getMaxScale()
    }

    /**
     * Held in the companion, so the resolved definition is shared by every instance in the
     * process, and one manager's resolution changes what the others see.
     */
    companion object {
        var basemapDefinition: BasemapDefinitionData? = null
    }

    /**
     * loadBaseMap load the base map for the map view controller
     *
     * @param callback Runnable to execute after the base map is loaded
     */
    fun loadBaseMap(callback: Runnable?) {
        // A reload is requested only when no preference is saved or it differs from basemapStr.
        // Example: with the preference "42" and basemapStr "42", nothing runs and the callback is
        // neither stored nor run.
        val savedBaseMapStr =
            ConfigData.getUserPreference(State.getInstance().currentUserId, "PREF_BASEMAP")
        if (savedBaseMapStr == null || savedBaseMapStr != basemapStr) {
            // Passing false forces full resolution, even though a definition may already exist.
            loadBaseMap(false, callback)
        }
    }

    /**
     * loadBaseMap
     *
     * @param onlyLoadIfNotAlreadyLoaded Only load basemap if it is not already loaded
     * @param callback                   Runnable to execute after the base map is loaded
     */
    fun loadBaseMap(onlyLoadIfNotAlreadyLoaded: Boolean, callback: Runnable?) {
        LogUtils.i(
            "loadBaseMap: onlyLoadIfNotAlreadyLoaded: " + onlyLoadIfNotAlreadyLoaded
                    + " map exists: " + baseMapViewController.mapView.map
                    + " basemap: " + (if (baseMapViewController.mapView.map == null) "null" else baseMapViewController.mapView.map.basemap)
        )

        // A null callback leaves any earlier pending callback in place, so it still runs after
        // this load.
        if (callback != null) {
            postLoadBasemapCallback = callback
        }

        // When the caller only wants an initial load and a definition already exists, nothing is
        // done; the download event uses this path.
        if (basemapDefinition == null || !onlyLoadIfNotAlreadyLoaded) {
            // Resolution reads preferences and may load a tile cache, so it runs in the
            // background; every map change is posted back to the foreground.
            Platform.getInstance().background(Runnable {
                // Snapshot taken before createBasemapInfo replaces the companion definition; it is
                // used later to detect a changed spatial reference.
                val previousBaseMapDefinition =
                    basemapDefinition

                // createBasemapInfo returns false only when the resolved basemap is unchanged; in
                // that case the else branch just runs the pending callback and leaves the map
                // alone.
                if (createBasemapInfo()) {
                    val isFileUrl = basemapDefinition?.getBasemapUrl() != null && (basemapDefinition?.getBasemapUrl()?.startsWith("file://") == true)


                    // The loaded cache is used twice: by createBaseLayer to build a tiled layer,
                    // and later for its levels of detail to limit the map scale.
                    val tileCache =
                        if (isFileUrl) FxMapUtils.getAndLoadCache(basemapDefinition?.getBasemapUrl()) else null
                    createBaseLayer(tileCache)

                    // Load the basemap before assigning it to the map
                    val basemap = Basemap(baseLayer)
                    FxMapUtils.load(basemap)

                    Platform.getInstance().foreground(Runnable {

                        // Only a change from one definition to another can force a new map; when
                        // no map exists yet, the else branch below creates one anyway.
                        var shouldReloadEntireMap = false
                        if (previousBaseMapDefinition != null) {
                            // A changed spatial reference requires a new map
                            if (basemapDefinition == null || basemapDefinition?.getSpatialReferenceWkid() != previousBaseMapDefinition.getSpatialReferenceWkid()) {
                                shouldReloadEntireMap = true
                            }
                        }

                        // Create map if doesn't exist, otherwise just update basemap
                        val map: ArcGISMap
                        // Reusing the map keeps its operational layers, graphics overlays and
                        // tables, and only the basemap is replaced.
                        if (baseMapViewController.mapView.map != null && !shouldReloadEntireMap) {
                            map = baseMapViewController.mapView.map
                            map.basemap = basemap
                        } else {
                            // A new ArcGISMap has no operational layers, which is why
                            // postLoadBasemap is run further down when shouldReloadEntireMap is
                            // set.
                            map = ArcGISMap(basemap)
                            baseMapViewController.mapView.map = map
                        }
                        basemap.addDoneLoadingListener(Runnable {

                            // Limit the map scale to the tile cache's levels of detail
                            var minScale = 0.0
                            var maxScale = 0.0

                            if (tileCache != null) {
                                val levelsOfDetails = tileCache.getTileInfo().getLevelsOfDetail()
                                // The first level gives the zoomed-out limit and the last the
                                // zoomed-in one; for example, levels from 1:500000 down to 1:1000
                                // confine the map to that range.
                                if (levelsOfDetails.size >= 2) {
                                    minScale = levelsOfDetails[0].getScale()
                                    maxScale = levelsOfDetails[levelsOfDetails.size - 1].getScale()
                                }
                            }
                            // The limits are in place while the initial viewpoint is applied, so
                            // the first zoom lands inside the range the tile cache covers.
                            map.minScale = minScale
                            map.maxScale = maxScale

                            // Posted to the foreground again because the done-loading listener is
                            // not guaranteed to run on the UI thread.
                            Platform.getInstance().foreground(Runnable {
                                // Relies on createBaseLayer having assigned baseLayer during this
                                // load.
                                val fullExtent = baseLayer!!.getFullExtent()
                                if (fullExtent != null) {
                                    baseMapViewController.mapView.setViewpointAsync(
                                        Viewpoint(
                                            fullExtent
                                        )
                                    ).addDoneListener(Runnable {
                                        // Once the initial viewpoint is reached the limits are
                                        // lifted, so the cache limits constrain only that first
                                        // zoom. When the full extent is null they stay in force.
                                        map.minScale = 0.0
                                        map.maxScale = 0.0
                                    })
                                }

                                // Work order and form graphics are added again after every basemap
                                // load, whether the map was reused or recreated.
                                addWorkOrderGraphics()
                                addFormGraphics()
                            })
                        })

                        // This runs right after the basemap is assigned and does not wait for it
                        // to finish loading. The callback is copied and cleared before it runs, so
                        // a callback that starts another load can store a new one without it being
                        // wiped.
                        if (postLoadBasemapCallback != null) {
                            val tmpCallback = postLoadBasemapCallback
                            postLoadBasemapCallback = null
                            tmpCallback!!.run()
                        }

                        // The freshly created map has no operational layers, so they are rebuilt
                        // here.
                        if (shouldReloadEntireMap) {
                            postLoadBasemap()
                        }
                    })
                } else {
                    // The basemap is unchanged, so only the pending callback runs.
                    if (postLoadBasemapCallback != null) {
                        val tmpCallback = postLoadBasemapCallback
                        postLoadBasemapCallback = null
                        tmpCallback!!.run()
                    }
                }
            })
        }
    }

    // Events
    //Allow basemap to be reloaded if our downloader changes it
    @Subscribe(sticky = true)
    fun onBasemapDownloadedEvent(event: BasemapDownloadTask.BasemapDownloadedEvent) {
        // The sticky subscription also receives the last posted event when it registers. Passing
        // true loads only when no basemap definition exists yet.
        loadBaseMap(true, null)
    }

    /**
     * postLoadBasemap
     */
    fun postLoadBasemap() {
        LogUtils.i("postLoadBasemap")
        // The pending zoom from the base class is applied before the layers are rebuilt.
        if (pendingZoomToGeometry != null) {
            LogUtils.i("postLoadBasemap setting geometry")
            zoomToGeometry(pendingZoomToGeometry)
        }
        reloadMapLayers()
    }

    /**
     * Unlike postLoadBasemap, this reapplies the zoom only and leaves the layers untouched.
     */
    fun zoomMapOnRefresh() {
        LogUtils.i("zoomMapOnRefresh")
        if (pendingZoomToGeometry != null) {
            LogUtils.i("zoomMapOnRefresh setting geometry")
            // Scheduled on the JavaFX application thread with runLater, not through the app's own
            // foreground dispatch.
            javafx.application.Platform.runLater {
                zoomToGeometry(
                    pendingZoomToGeometry
                )
            }
        }
    }

    /**
     * Clears the map completely and then repopulates it from the asset layer selections of the
     * current module.
     */
    fun reloadMapLayers() {
        // Resetting the flag tells the screen that the geodatabase layers have to be added again.
        BaseMapScreen.isGeoDatabaseLayersAdded.set(false)
        // Operational layers, tables and graphics overlays are all removed, so whatever
        // createMapLayers adds replaces the previous contents entirely.
        baseMapViewController.mapView.map.operationalLayers?.clear()
        baseMapViewController.mapView.map.tables?.clear()
        baseMapViewController.mapView.graphicsOverlays?.clear()
        formListItems?.clear()
        filteredWorkOrderIds?.clear()
        // Keyed by feature service URL; onGenerateGeodatabaseCompleteEvent looks up the selections
        // for a finished service with this key.
        assetMapLayers =
            State.getInstance().getAssetMapLayerSelections(State.getInstance().currentModuleId)
        // Collections are reset and the tables start loading; the collected layers reach the map
        // through postAddGeoDatabaseLayers.
        createMapLayers()
    }

    fun addLayerForGeodatabaseTable(
        gdbFeatureTable: GeodatabaseFeatureTable, mapLayerSelection: MapLayerSelection
    ) {

        // A table that is not loaded is only logged, and no layer is created or stored for it.
        if (gdbFeatureTable.getLoadStatus() == LoadStatus.LOADED) {
            // A table without geometry is logged but still gets a layer.
            if (!gdbFeatureTable.hasGeometry()) {
                LogUtils.e("Unexpected local geodatabase table with no geometry.")
            }
            val assetLayer: FeatureLayer

            // If the table already backs a layer, that layer is reused instead of building a
            // second one on the same table.
            if (gdbFeatureTable.getLayer() == null) {
                assetLayer = FeatureLayer(gdbFeatureTable)
            } else {
                LogUtils.w(
                    "Attempted to add layer to map that was previously added? I don't think this is supported...: "
                            + mapLayerSelection.getMapLayer()
                        .getLayerUrl() + " geodb " + gdbFeatureTable.getGeodatabase().getPath()
                )
                assetLayer = gdbFeatureTable.getLayer() as FeatureLayer
            }
            // Sets the name, visibility and searchability from the selection and the user's saved
            // preferences.
            configureLayer(assetLayer, mapLayerSelection)

            // Labels come from the table's own service drawing info: they are turned on when the
            // service asks for them or when it supplies any labeling info. Otherwise the layer's
            // default is left in place.
            val drawingInfo = gdbFeatureTable.getLayerInfo().getDrawingInfo()
            if (drawingInfo != null) {
                if (drawingInfo.isShowLabels()) {
                    assetLayer.setLabelsEnabled(true)
                } else if (drawingInfo.getLabelingInfo() != null && drawingInfo.getLabelingInfo().size > 0) {
                    //Labeling info is present, so enable labeling to use it
                    assetLayer.setLabelsEnabled(true)
                }
            }

            // A layer definition on the selection takes precedence over the one on its map layer.
            var layerDefinition = mapLayerSelection.getLayerDefinition()
            if (layerDefinition == null) {
                layerDefinition = mapLayerSelection.getMapLayer().getLayerDefinition()
            }
            var renderer: Renderer? = null
            if (layerDefinition != null) {
                // The renderer is replaced only when the drawing info JSON yields a renderer;
                // otherwise the table's default symbology remains.
                renderer = FxMapUtils.getRendererFromJson(layerDefinition.getDrawingInfo(), null)
                if (renderer != null) {
                    assetLayer.setRenderer(renderer)
                }
            }

            if (layerDefinition != null) {
                // Each scale is applied only when the definition provides it.
                layerDefinition.getMaxScale()?.let { assetLayer.setMaxScale(it) }
                layerDefinition.getMinScale()?.let { assetLayer.setMinScale(it) }
            }

            //create renderer and max scale/min scale of the asset layer if it is a Web Map module.
            if (Module.isWebGISModule(State.getInstance().currentModuleId)) {
                val assetFeatureLayer: FeatureLayerDefinitionData? = ConfigDataKt.getFeatureLayerDefinition(
                    mapLayerSelection.getMapLayer().getFeatureLayerUrl(),
                    mapLayerSelection.getMapLayer().getWebMapLayerId()
                )
                if (assetFeatureLayer != null) {
                    if (assetFeatureLayer.getDrawingInfoJson() != null) {
                        renderer = FxMapUtils.getRendererFromJson(
                            assetFeatureLayer.getDrawingInfoJson(),
                            null
                        )
                        if (renderer != null) {
                            assetLayer.setRenderer(renderer)
                        }

                        // The parsed label definitions are appended to those the layer already
                        // has, and labels are switched on.
                        val labelDefinitions: MutableList<LabelDefinition?>? =
                            FxMapUtils.getLabelingInfoFromJson(
                                assetFeatureLayer.getDrawingInfoJson()
                            ) as MutableList<LabelDefinition?>?
                        if (labelDefinitions != null) {
                            assetLayer.getLabelDefinitions().addAll(labelDefinitions)
                            assetLayer.setLabelsEnabled(true)
                        }
                    }

                    // A scale of 0.0 is treated as not configured, so it does not override any
                    // scale set above.
                    if (assetFeatureLayer.getMaxScale() != 0.0) {
                        assetLayer.setMaxScale(assetFeatureLayer.getMaxScale())
                    }
                    if (assetFeatureLayer.getMinScale() != 0.0) {
                        assetLayer.setMinScale(assetFeatureLayer.getMinScale())
                    }
                }
            }

            // Example: a service transparency of 25 gives 1 - 25/100 = 0.75, which is passed to
            // getOpacityApplied; the value it returns becomes the layer opacity.
            if (drawingInfo != null) {
                // Apply transparency
                // Transparency is 0 - 100, opacity is 0 - 1
                assetLayer.setOpacity(
                    mapLayerSelection.getOpacityApplied(
                        1f - drawingInfo.getTransparency() / 100f
                    )
                )
            }

            // Collected by selection and added to the map later by postAddGeoDatabaseLayers, so
            // one selection can map to several layers.
            assetLayers.put(mapLayerSelection, assetLayer)
        } else {
            LogUtils.e("Geodatabase feature table not loaded")
        }
    }

    /**
     * createBaseLayer
     *
     * @param tileCache
     */
    private fun createBaseLayer(tileCache: TileCache?) {
        // Chooses the layer type from the URL: a local tile cache, an online tiled service or a
        // dynamic map image service.
        val baseMapUrl: String? =
            basemapDefinition?.getBasemapUrl()
        LogUtils.i(
            "Using basemap with URL '" + baseMapUrl + "' and boundary extent: "
                    + basemapDefinition?.getFullExtent()
        )
        // The local tiled layer is used only when the URL is a file URL and the cache was
        // obtained; in every other case the online branch below runs.
        if (baseMapUrl != null && baseMapUrl.startsWith("file://") && tileCache != null) {
            baseLayer = ArcGISTiledLayer(tileCache)
        } else {
            // Credential precedence: the map service's credentials are taken first. OAuth replaces
            // them for a web map layer, or for a service that is both IdP-enabled and secured.
            var userCredentials: Credential? = null

            // Security and User name check
            if (baseMapLayer != null) {
                userCredentials = FxMapUtils.getEsriCredentials(
                    baseMapLayer!!.getMapService()
                )
            }

            //If this was a web map, use the OAuth credential
            if (baseMapLayer != null && baseMapLayer!!.getWebMapLayerId() != null) {
                userCredentials = FxAgoUtils.getOAuthCredential()
            } else if (baseMapLayer != null && baseMapLayer!!.getMapService() // we only need to do this for the basemap if not a web map base layer.
                    .isIdpEnabled() && baseMapLayer!!.getMapService().isSecured()
            ) {
                userCredentials = FxAgoUtils.getOAuthCredential()
            }

            // For discovered online basemaps it may not be a full map image layer
            if (basemapDefinition != null && basemapDefinition?.isSingleFusedMapCache() == true) {
                val tiledLayer: ArcGISTiledLayer = ArcGISTiledLayer(baseMapUrl)
                if (userCredentials != null) {
                    tiledLayer.setCredential(userCredentials)
                }
                baseLayer = tiledLayer
            } else {
                val mapImageLayer: ArcGISMapImageLayer = ArcGISMapImageLayer(baseMapUrl)
                if (userCredentials != null) {
                    mapImageLayer.setCredential(userCredentials)
                }
                baseLayer = mapImageLayer
            }
        }
        // A maximum scale of 1.0 lets the user zoom in down to 1:1, and 0.0 removes any zoom-out
        // limit.
        baseLayer!!.setMaxScale(1.0)
        baseLayer!!.setMinScale(0.0)

        // Attribution text is shown only for ArcGIS Online basemaps
        if (basemapDefinition != null) {
            // Left unchanged when no definition was resolved.
            baseMapViewController.mapView.setAttributionTextVisible(basemapDefinition?.isArcgisOnline() ?: false)
        }

        // The base layer is visible and searchable by default under the BASE_LAYER key, and saved
        // preferences for that key can still override both defaults.
        configureLayer(
            baseLayer!!,
            (if (baseMapLayer != null) baseMapLayer!!.getLabel() else basemapDefinition?.getTitle()),
            LayerInternalKey.BASE_LAYER.key,
            true,
            true
        )
    }

    /**
     * The selection supplies the layer's name, key and default visibility and searchability.
     */
    fun configureLayer(layer: Layer, mapLayerSelection: MapLayerSelection) {
        configureLayer(
            layer,
            mapLayerSelection.getMapLayer().getLabel(),
            mapLayerSelection.getId(),
            mapLayerSelection.isSelected(),
            mapLayerSelection.isSearchable()
        )
    }

    protected fun configureLayer(
        layer: Layer,
        name: String?,
        key: Long,
        defaultVisible: Boolean,
        defaultSearchable: Boolean
    ) {
        // Treated as a non-form layer, so the non-form preference keys are used.
        configureLayer(layer, name, key, defaultVisible, defaultSearchable, false)
    }

    protected fun configureLayer(
        layer: Layer, name: String?, key: Long,
        defaultVisible: Boolean, defaultSearchable: Boolean, formLayer: Boolean
    ) {
        // The name is set first because the searchable map is keyed by name; two layers with the
        // same name share one entry, and the last one configured wins.
        layer.setName(name)
        val visible: Boolean = isVisible(key, defaultVisible, formLayer)
        layer.setVisible(visible)
        // Records which key each layer belongs to, using the same key as the preference lookups.
        baseMapViewController.layerIdentifier.put(
            layer,
            key
        )
        val searchable: Boolean = isSearchable(key, defaultSearchable, formLayer)
        baseMapViewController.searchableLayersMap.put(
            name,
            searchable
        )
    }

    /**
     * Reads a preference scoped to the user and module. Example: key 17 looks up
     * "PREF_LAYER_SELECTION_PREFIX17", or "PREF_LAYER_SELECTION_PREFIXforms17" for a form layer.
     * When the value is absent the default is kept; otherwise only "true", in any letter case,
     * gives true.
     */
    private fun isVisible(key: Long, defaultVisible: Boolean, formLayer: Boolean): Boolean {
        var visible: Boolean = defaultVisible
        var PREF_LAYER_SELECTION_PREFIX = "PREF_LAYER_SELECTION_PREFIX"
        if (formLayer) {
            PREF_LAYER_SELECTION_PREFIX = "PREF_LAYER_SELECTION_PREFIXforms"
        }
        val pref = ConfigData.getUserPreference(
            State.getInstance().currentUserId,
            State.getInstance().currentModuleId,
            PREF_LAYER_SELECTION_PREFIX + key.toString()
        )
        if (pref != null) {
            visible = pref.toBoolean()
        }
        return visible
    }

    /**
     * Same lookup as isVisible but with the searchable prefix. Example: key 17 reads
     * "PREF_LAYER_SEARCHABLE_PREFIX17"; when nothing is saved, the default is returned.
     */
    private fun isSearchable(key: Long, defaultSearchable: Boolean, formLayer: Boolean): Boolean {
        var searchable: Boolean = defaultSearchable
        var PREF_LAYER_SEARCHABLE_PREFIX = "PREF_LAYER_SEARCHABLE_PREFIX"
        if (formLayer) {
            PREF_LAYER_SEARCHABLE_PREFIX = "PREF_LAYER_SEARCHABLE_PREFIXforms"
        }
        val pref = ConfigData.getUserPreference(
            State.getInstance().currentUserId,
            State.getInstance().currentModuleId,
            PREF_LAYER_SEARCHABLE_PREFIX + key.toString()
        )
        if (pref != null) {
            searchable = pref.toBoolean()
        }
        return searchable
    }

    /**
     * createBasemapInfo
     */
    private fun createBasemapInfo(): Boolean {
        // Basemap resolution, in order of priority:
        // 1. The saved preference, either a map layer ID or a local basemap name
        // 2. The previously used basemap
        // 3. The configured default basemap
        // 4. Any downloaded basemap
        var savedBaseMapStr =
            ConfigData.getUserPreference(State.getInstance().currentUserId,
                "PREF_BASEMAP")

        // Capture previous map in case we need to reference these if basemap not found
        val previousBaseMapDefinition =
            basemapDefinition
        // An empty string stands for no previous basemap when the previous value is restored later
        // on.
        val previousBaseMapString =
            basemapStr ?: ""
        val previousBaseMapLayer =
            baseMapLayer

        // Validation
        // Ensure the saved base map string is a map contained in the selections
        var savedBaseMapInfo = savedBaseMapStr
        // A numeric preference that matches no selection in the current module is discarded, which
        // forces a reload. A non-numeric value is taken to be a local basemap name and kept.
        try {
            val savedMapLayerSelection = MapLayerSelection.findByMapLayerIdAndModuleId(
                savedBaseMapStr?.toLong(), State.getInstance().currentModuleId
            )
            if (savedMapLayerSelection == null) {
                savedBaseMapInfo = null
            }
        } catch (ignored: NumberFormatException) {
            // Do nothing, we just won't use saved String as map identifier
        }

        //Decide if we need to change the map being used
        if (basemapStr != null && basemapStr === savedBaseMapInfo && savedBaseMapInfo != null) {
            // This is the only path that returns false; every other path returns true, even when
            // no basemap could be resolved.
            return false
        } else {
            LogUtils.i("createBasemapInfo basemap changed or null, reloading")
        }

        //Start set up new map
        Companion.basemapDefinition = null
        // The definition and map layer are cleared before resolution; the snapshots above let them
        // be restored if nothing new is found.
        baseMapLayer = null
        var resolvedBasemapValue: String? =
            null //This holds the resolved string to use for the current basemap

        //Check for existing stored basemap storage service layer
        if (savedBaseMapStr != null && savedBaseMapStr.isNotEmpty()) {
            // A numeric preference is matched against the module's map layers, and only a layer of
            // type Base counts. Its definition is then looked up by tiled service URL among the
            // online basemap definitions.
            try {
                val mapLayerId = savedBaseMapStr.toLong()
                var mapLayerSelections = ConfigData.getMapLayersByModuleId(
                    State.getInstance().currentModuleId
                )
                for (mapLayerSelection in mapLayerSelections) {
                    if (mapLayerSelection.getMapLayer().getId() == mapLayerId && MapLayer.MapLayerType.Base == mapLayerSelection.getMapLayer()
                            .getMapLayerType()
                    ) {
                        baseMapLayer = mapLayerSelection.getMapLayer()
                        Companion.basemapDefinition = ConfigData.urlOnlineBasemapDefinition.get(
                            baseMapLayer!!.getTiledServiceUrl()
                        )
                        resolvedBasemapValue = savedBaseMapStr
                        break
                    }
                }

                // If the layer was found but its URL has no definition, baseMapLayer stays set for
                // now and the fallback below decides what to use.
                if (basemapDefinition == null || baseMapLayer == null) {
                    LogUtils.w(
                        "MapLayer ID " + mapLayerId + " does not exist for module "
                                + State.getInstance().currentModuleId + ". Using default basemap instead."
                    )
                }
            } catch (ignored: NumberFormatException) {
                //savedBaseMapStr is not a long value which is okay becasue it might be a local basemap.
                Companion.basemapDefinition = State.getInstance().getLocalBasemapDefinition(savedBaseMapStr)
                // A local basemap has no configured map layer.
                baseMapLayer = null
                if (basemapDefinition == null) {
                    // Choosing the message: with the network up, it reports a corrupted local
                    // basemap when a previous definition existed and otherwise a basemap that was
                    // not loaded. With no network a separate message is used, and only that case
                    // is flagged as an error.
                    var message: String? = ""
                    var isError = false
                    val title: String =
                        Platform.getInstance().getString(R.string.er_map_title)
                    if (BaseNetworkUtils.getInstance().isNetworkOk()) {
                        message = if (previousBaseMapDefinition != null) {
                            Platform.getInstance()
                                .getString(
                                    R.string.er_map_basemap_local_corrupted,
                                    savedBaseMapStr
                                )
                        } else {
                            Platform.getInstance()
                                .getString(
                                    R.string.er_map_basemap_local_not_loaded,
                                    savedBaseMapStr
                                )
                        }
                    } else {
                        isError = true
                        message = Platform.getInstance()
                            .getString(
                                R.string.er_map_basemap_local_not_loaded_no_network,
                                savedBaseMapStr
                            )
                    }
                    BaseUiUtils.getInstance()
                        .show(DialogArgs<Any>(title, message).setError(isError))
                } else {
                    resolvedBasemapValue = savedBaseMapStr
                    // Marks the initial extent as set for a local basemap.
                    BaseMapViewController.initialExtentSet = true
                }
            }
            if (LogUtils.isLoggable(Log.DEBUG) && basemapDefinition != null) {
                LogUtils.i(
                    "Resolved basemap choice '" + savedBaseMapStr + "' to " + basemapDefinition

                )
            }
        }

        // Fallback order: restore the previous basemap if it is still valid, otherwise use the
        // configured default basemap.
        if (basemapDefinition == null) {
            var defaultToDefaultBasemap = false

            //Set to what it was before
            if (previousBaseMapDefinition != null) {
                // Put back what was there before in case that was a valid selection
                Companion.basemapDefinition = previousBaseMapDefinition
                basemapStr = previousBaseMapString
                baseMapLayer = previousBaseMapLayer

                // A previous online basemap is kept only if its ID is still a selection in the
                // current module, for example after a module switch it may not be. A previous
                // local basemap is kept in any case.
                if (!previousBaseMapDefinition.isLocal()) {
                    val previousMapLayerSelection: MapLayerSelection? =
                        try {
                            previousBaseMapString.toLong()?.let {
                                MapLayerSelection.findByMapLayerIdAndModuleId(
                                    it, State.getInstance().currentModuleId
                                )
                            }
                        } catch (e: NumberFormatException) {
                            null
                        }
                    if (previousMapLayerSelection == null) {
                        defaultToDefaultBasemap = true
                    }
                }

                // The previous value is written back to both the module-scoped and the user-wide
                // preference, so the next comparison in loadBaseMap sees it.
                if (!defaultToDefaultBasemap) {
                    //Keep the previous basemap as the saved preference
                    ConfigData.insertOrUpdateUserPreference(
                        State.getInstance()
                            .currentUserId,
                        State.getInstance()
                            .currentModuleId,
                        "PREF_BASEMAP",
                        previousBaseMapString
                    )
                    ConfigData.insertOrUpdateUserPreference(
                        State.getInstance()
                            .currentUserId,
                        "PREF_BASEMAP",
                        previousBaseMapString
                    )
                }
            } else {
                defaultToDefaultBasemap = true
            }

            if (defaultToDefaultBasemap) {
                // Try getting configured default basemap next
                baseMapLayer = State.getInstance().getDefaultBaseMapLayer()
                if (baseMapLayer != null) {
                    val mapLayerSelection =
                        MapLayerSelection.findByMapLayerIdAndModuleId(
                            baseMapLayer!!.getId(), State.getInstance().currentModuleId
                        )
                    if (mapLayerSelection != null) {
                        basemapStr = mapLayerSelection.getMapLayer().getId().toString()
                        savedBaseMapStr = basemapStr
                        ConfigData.insertOrUpdateUserPreference(
                            State.getInstance()
                                .currentUserId,
                            State.getInstance().currentModuleId,
                            "PREF_BASEMAP",
                            basemapStr
                        )
                        Companion.basemapDefinition =
                            ConfigData.urlOnlineBasemapDefinition.get(baseMapLayer!!.getTiledServiceUrl())
                        resolvedBasemapValue = mapLayerSelection.getMapLayer().getId().toString()
                    } else {
                        // Use basemap directly in this case
                        Companion.basemapDefinition =
                            ConfigData.urlOnlineBasemapDefinition.get(baseMapLayer!!.getTiledServiceUrl())
                        resolvedBasemapValue = baseMapLayer!!.getId().toString()
                    }
                }
            }
        }

        //If nothing else was found, use any downloaded basemap
        if (basemapDefinition == null) {
            LogUtils.i("Didn't find pre-configured basemap or online basemap. Attempting to find any download basemaps.")
            val localMaps =
                State.getInstance().queryLatestBasemapArtifacts()
            if (!localMaps.isEmpty()) {
                for (localMapString in localMaps.keys) {
                    LogUtils.i("Trying basemap: $localMapString")
                    val localBasemapDefinition: BasemapDefinitionData? =
                        State.getInstance().getLocalBasemapDefinition(localMapString)
                    if (localBasemapDefinition != null) {
                        // Use local map
                        LogUtils.i("Basemap found, setting as default for user: $localMapString")
                        Companion.basemapDefinition = localBasemapDefinition
                        resolvedBasemapValue = localMapString
                        break
                    }
                }
            }
        }
        // Preferences are written only when the resolution changed. The user-wide value is
        // rewritten only when it differs from the saved one; the module-scoped value is always
        // set. Example: saved "abc" resolves to local "abc" while basemapStr was "42", so only the
        // module-scoped value is written.
        if (resolvedBasemapValue != null && resolvedBasemapValue != basemapStr) {
            if (resolvedBasemapValue != savedBaseMapStr) {
                //Update the user's saved preference
                ConfigData.insertOrUpdateUserPreference(
                    State.getInstance().currentUserId,
                    "PREF_BASEMAP",
                    resolvedBasemapValue
                )
            }
            basemapStr = resolvedBasemapValue
            ConfigData.insertOrUpdateUserPreference(
                State.getInstance()
                    .currentUserId,
                State.getInstance()
                    .currentModuleId,
                "PREF_BASEMAP",
                basemapStr
            )
        }

        return true
    }

    /**
     * Cancels every coroutine launched by reloadAssetLayer through this scope.
     */
    override fun cancelJobs() {
        if (scope.isActive) {
            scope.cancel()
        }
    }

    /**
     * createMapLayers
     */
    protected fun createMapLayers() {
        // All layer collections are replaced with new empty ones before loading, so nothing from
        // an earlier map stays behind.
        filteredWorkOrderIds = HashSet()

        LogUtils.d("Creating asset map layers...")
        assetLayers = LinkedListMultimap.create()
        onlineAssetLayers = LinkedHashMap()
        // Shows progress while the tables load.
        showProgress("Loading map layers")
        loadGeoDatabaseTables()
    }

    /**
     * Adds the geodatabase layers first and the online layers after them; operational layers are
     * drawn in list order, so the online ones appear on top.
     */
    fun postAddGeoDatabaseLayers() {
        LogUtils.i("Creating asset map layers complete: " + assetLayers!!.size())

        for (nextLayer in assetLayers?.values() ?: listOf()) {
            baseMapViewController.mapView.map.operationalLayers.add(nextLayer)
        }
        for (nextLayer in onlineAssetLayers!!.values) {
            baseMapViewController.mapView.map.operationalLayers.add(nextLayer)
        }
        for (table in tables ?: listOf()) {
            baseMapViewController.mapView.map.tables.add(table)
        }
        // Signals that the map layers are in place, using the base class completion.
        completion.run()
    }

    /**
     * Synchronized so concurrent completion events update onlineAssetLayers one at a time; the
     * reload itself runs later in a coroutine, outside the lock.
     */
    @Subscribe
    @Synchronized
    fun onGenerateGeodatabaseCompleteEvent(geodatabaseCompleteEvent: GenerateGeodatabaseCompleteEvent) {
        val featureServiceURL = geodatabaseCompleteEvent.featureServiceURL
        // Requires an exact string match between the event URL and a key of assetMapLayers; for
        // any other URL the event is ignored.
        val key: String? = assetMapLayers?.keys?.find { it == featureServiceURL }
        if (key == null) return
        val mapLayerSelections = assetMapLayers!!.get(key)!!
        // These selections stop counting as online layers; the map keeps showing the online layers
        // until replaceFeatureLayerInMap swaps them.
        mapLayerSelections.forEach {
            onlineAssetLayers?.remove(it)
        }
        reloadAssetLayer(featureServiceURL, assetMapLayers!!.get(key))
    }

    private fun reloadAssetLayer(
        featureServiceURL: String,
        mapLayerSelections: Set<MapLayerSelection>?
    ) {
        // The reload runs on the default dispatcher, and every change to the map is posted to the
        // foreground in replaceFeatureLayerInMap.
        scope.launch {
            val cache = GeodatabaseCache.getInstance<Geodatabase, GeodatabaseFeatureTable, Feature, FxGeodatabaseWrapper>() as FxGeodatabaseCache
            val geodatabases: MutableCollection<FxGeodatabaseWrapper> =
                cache.getWrapped(featureServiceURL)

            // Synchronized because deferreds are added from the iteration while earlier async
            // blocks may already be running.
            val loadingTablesDeferreds =
                Collections.synchronizedList(mutableListOf<Deferred<Unit>>())
            geodatabases.mapNotNull { it.getGeodatabase() }.forEach { geodatabase ->
                if (geodatabase.getLoadStatus() != LoadStatus.LOADED) {
                    LogUtils.i("Loading geodb before loading the tables.")
                    FxMapUtils.load(geodatabase)
                }
                // The table loads run in GlobalScope, so cancelling scope stops the awaiting
                // coroutine but not loads already started.
                val cfad1 = GlobalScope.async {
                    geodatabase.getGeodatabaseFeatureTables()
                        .filterNotNull().forEach {
                            FxMapUtils.load(it)
                        }
                }
                loadingTablesDeferreds.add(cfad1)
            }
            // Every table must be loaded before matching, because the comparison reads
            // serviceLayerId and layer info.
            loadingTablesDeferreds.forEach {
                it.await()
            }
            LogUtils.i("Finishing loading geodatabases and tables")

            // use map assetMapLayers
            mapLayerSelections?.forEach { mapLayerSelection ->
                geodatabases.forEach {
                    // For each selection and each geodatabase, the table is looked up by the layer
                    // index of the selection's map layer.
                    val gdbFeatureTable: GeodatabaseTableWrapper<GeodatabaseFeatureTable, Feature> =
                        it.getTableByLayerIndex(mapLayerSelection.getMapLayer().getLayerIndex().toLong())

                    val operationalLayers: Collection<Loadable> =
                        baseMapViewController.mapView.map.operationalLayers
                    val tables: List<Loadable> = baseMapViewController.mapView.map.tables
                    // Top-level operational layers and map tables are searched together, and each
                    // is loaded before its table properties are compared.
                    val layers = operationalLayers + tables
                    layers.forEach { layer ->
                        FxMapUtils.load(layer)
                        // A map entry matches when its table has the same serviceLayerId and
                        // service layer name as the geodatabase table.
                        if (layer is GroupLayer) {
                            for (childLayer in layer.layers) {
                                if (childLayer is FeatureLayer) {
                                    // The cast assumes every feature layer inside a group is
                                    // backed by a ServiceFeatureTable.
                                    val serviceFeatureTable = childLayer.featureTable as ServiceFeatureTable

                                    FxMapUtils.load(serviceFeatureTable)
                                    if (serviceFeatureTable.serviceLayerId ==
                                        (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).serviceLayerId &&
                                        serviceFeatureTable.getLayerInfo().serviceLayerName ==
                                        (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).getLayerInfo().serviceLayerName
                                    ) {
                                        replaceFeatureLayerInMap(
                                            childLayer,
                                            gdbFeatureTable,
                                            mapLayerSelection
                                        )
                                        // At most one child per group layer is replaced for each
                                        // selection and geodatabase.
                                        break
                                    }
                                }
                            }

                        } else if (layer is ServiceFeatureTable) {
                            // A non-spatial service table in the map is replaced by its
                            // geodatabase table.
                            FxMapUtils.load(layer)
                            if (layer.serviceLayerId == (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).serviceLayerId &&
                                layer.getLayerInfo().serviceLayerName ==
                                (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).getLayerInfo().serviceLayerName
                            ) {
                                replaceFeatureLayerInMap(layer, gdbFeatureTable, mapLayerSelection)
                            }
                        } else if (layer is FeatureLayer) {
                            (layer.featureTable as ArcGISFeatureTable).let { serviceFeatureTable ->
                                FxMapUtils.load(serviceFeatureTable)
                                if (serviceFeatureTable.serviceLayerId ==
                                    (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).serviceLayerId &&
                                    serviceFeatureTable.getLayerInfo().serviceLayerName ==
                                    (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).getLayerInfo().serviceLayerName
                                ) {
                                    replaceFeatureLayerInMap(
                                        layer,
                                        gdbFeatureTable,
                                        mapLayerSelection
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun replaceFeatureLayerInMap(
        layer: Loadable,
        gdbFeatureTable: GeodatabaseTableWrapper<GeodatabaseFeatureTable, Feature>,
        mapLayerSelection: MapLayerSelection
    ) {
        // The whole replacement runs on the foreground thread because it changes map collections
        // that the UI reads.
        Platform.getInstance().foreground(Runnable {

        // Either the layer's own table or the table passed in; here it is used only for the log
        // messages.
        val serviceFeatureTable: ArcGISFeatureTable =
            if (layer is FeatureLayer) layer.featureTable as ArcGISFeatureTable else layer as ArcGISFeatureTable
        LogUtils.i("replacing layer " + serviceFeatureTable.serviceLayerId)

        if (layer is FeatureLayer) {
            LogUtils.i("replacing layer with geoDatabase layer " + serviceFeatureTable.serviceLayerId)
            // Reuses the layer already attached to the geodatabase table, if there is one, instead
            // of creating another.
            val geoDatabaseFeatureLayer: FeatureLayer =
                if ((gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).getLayer() is FeatureLayer)
                    (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).getLayer() as FeatureLayer
                else FeatureLayer(gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable)

            // Finds the list holding the layer, either a group's children or the top-level list.
            // When the layer is absent the index is -1 and nothing is replaced.
            val layerList = baseMapViewController.mapView.map.operationalLayers.listHolding(layer)
            val index = layerList.indexOf(layer)
            if (index >= 0) layerList.set(index, geoDatabaseFeatureLayer)

            // Only spatial tables are recorded in assetLayers and configured; the swap above
            // happens either way.
            if ((gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable).hasGeometry()) {
                onlineAssetLayers?.remove(mapLayerSelection)
                assetLayers?.put(mapLayerSelection, geoDatabaseFeatureLayer)
                configureLayer(geoDatabaseFeatureLayer, mapLayerSelection)
            }
        } else if (layer is ServiceFeatureTable) {
            LogUtils.i(("replacing table with geodatabase table " + serviceFeatureTable.serviceLayerId))
            // The table is replaced at the same index, so the order of the map's tables is kept.
            val index =
                baseMapViewController.mapView.map.tables.indexOf(layer)
            if (index >= 0) baseMapViewController.mapView.map.tables.set(
                index,
                (gdbFeatureTable.getGeodatabaseTable() as GeodatabaseFeatureTable)
            )
        }
        })
    }
}

/**
 * The list that holds the layer: the layers of the group layer holding it, or else these
 * operational layers (which may not hold it either).
 */
internal fun MutableList<Layer>.listHolding(layer: Layer): MutableList<Layer> =
    filterIsInstance<GroupLayer>().firstOrNull { it.layers.contains(layer) }?.layers ?: this
