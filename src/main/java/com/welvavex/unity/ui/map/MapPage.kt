/*
 * A JavaFX screen that hosts an ArcGIS MapView showing a basemap, offline asset feature layers and
 * the current user's work orders as graphics. _buildNode creates the view and calls onCreate,
 * which on the FX thread builds the map from the stored basemap option, sets the start viewpoint,
 * subscribes updateViews to MapStore, starts a background geodatabase load and adds the work order
 * overlay. The background load does not touch the map itself: it dispatches AddLayersAction, and
 * updateViews, reacting to the new MapState, adds the layers, swaps basemaps and zooms to located
 * items. mapView and map1 are lateinit and must be assigned, as _buildNode and onCreate do, before
 * any other method reads them.
 */
package com.welvavex.unity.ui.map

import com.welvavex.util.arcgis.FxGeodatabaseWrapper
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.data.TileCache
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.BasemapStyle
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.Renderer
import com.esri.arcgisruntime.symbology.UniqueValueRenderer
import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.ConfigDataKt
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.db.config.WorkOrderStatusGroupData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.location.BaseLocationUtils
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.ui.basemaps.BasemapOptionType
import com.welvavex.unity.ui.basemaps.StandardBasemaps
import com.welvavex.util.arcgis.FxGeodatabaseCache
import com.welvavex.util.arcgis.FxWktUtils

import java.io.File

import javafx.application.Platform
import javafx.scene.image.Image
import javafx.scene.Node

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MapPage : Screen() {
    /**
     * Set by _buildNode before onCreate runs; every method that reads it, including the runLater
     * block in onCreate, would throw UninitializedPropertyAccessException if called earlier.
     */
    private lateinit var mapView: MapView
    /**
     * The same ArcGISMap that onCreate puts on mapView; updateViews swaps its basemap in place, so
     * operational layers and overlays stay.
     */
    private lateinit var map1: ArcGISMap
    /**
     * Kept so reloadMapLayers can put the work order overlay back after clearing all overlays.
     */
    private var domainItemOverlay: GraphicsOverlay? = null
    /**
     * Set by addChildDomainItemsToMapView; reloadMapLayers does not re-add it.
     */
    private var childDomainItemOverlay: GraphicsOverlay? = null
    private var geodatabaseMap: Map<String, Geodatabase> = emptyMap()
    /**
     * Short keys mapped to geodatabase file names, built on first access.
     */
    private val geodatabaseFilenameMap by lazy {
        mapOf(
            "other" to "mobile_customerwater_org_gis_Unity_Other_4.3.geodatabase",
            "reclaimed" to "mobile_customerwater_org_gis_Unity_ReclaimedWater_7.8.geodatabase",
            "sensitive" to "mobile_customerwater_org_gis_Unity_Sensitive_Customer_10.6.geodatabase",
            "wastewater" to "mobile_customerwater_org_gis_Unity_Wastewater_7.6.geodatabase",
            "water" to "mobile_customerwater_org_gis_Unity_Water_8.2.geodatabase"
        )
    }
    /**
     * Start extent in spatial reference 102100, parsed once on first use; updateViews reapplies it
     * after each basemap change has loaded.
     */
    private val viewpoint by lazy {
        Viewpoint.fromJson("{\"rotation\":0,\"targetGeometry\":{\"xmin\":-8622319.9984451029,\"ymin\":4725523.0722887693,\"xmax\":-8619475.5108202472,\"ymax\":4726977.9091885649,\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857}}}")
    }

    /**
     * Clears layers and overlays, then re-adds the domain item overlay, so the next didAddLayers
     * finds an empty map and adds the layers again.
     */
    fun reloadMapLayers() {
        // Clearing operational layers here is what lets updateViews re-add layers, since it only
        // adds them to an empty layer list.
        mapView.map.operationalLayers.clear()
        mapView.graphicsOverlays.clear()
        // Only the work order overlay is restored; any overlay added by
        // addChildDomainItemsToMapView stays removed.
        domainItemOverlay?.let { mapView.graphicsOverlays.add(it) }
        State.getInstance().getMapLayerSelections(State.getInstance().currentModuleId,
            MapLayer.MapLayerType.WorkOrderDetail, true)
        State.getInstance().getMapLayerSelections(State.getInstance().currentModuleId,
            MapLayer.MapLayerType.WorkOrderForm, true)
        State.getInstance().getAssetMapLayerSelections(State.getInstance().currentModuleId)
        println("createMapLayers")
    }

    override fun onCreate() {
        // Deferred to the FX thread because the MapView and its map must be changed there; by then
        // _buildNode has already assigned mapView.
        Platform.runLater {
            MapState.readBasemapOptions()
            // The store starts with only the saved basemap option; layers arrive later through
            // AddLayersAction.
            MapStore.setInitialState(
                MapState(
                    basemapOption = MapState.readBasemapOption()
                ))
            mapView.let { view ->
                view.map = ArcGISMap(SpatialReference.create(102100)).apply {
                    // The first basemap is always a tiled layer from the option URL, whatever its
                    // option type; updateViews handles the other types on later changes.
                    basemap = Basemap(ArcGISTiledLayer(MapStore.state.basemapOption.url))
                }
                view.setViewpointAsync(viewpoint)
                this.map1 = view.map

                // Subscribing before loadGeodatabaseTables makes sure the AddLayersAction it later
                // dispatches reaches updateViews.
                MapStore.subscribe(::updateViews)
                loadGeodatabaseTables()
                addDomainItemsToMapView()
            }
        }
    }

    override fun _buildNode(context: BuildContext): Node {
        // mapView must be assigned before onCreate below, because the runLater block reads it.
        val view = MapView()
        mapView = view

        // On press, the view takes focus so it receives key input; mapView is pointed at this view
        // again.
        view.setOnMousePressed {
            mapView = view
            view.requestFocus() }

        onCreate()
        return view
    }

    /**
     * Serialises loadGeodatabaseTables runs, since each resets the shared FxGeodatabaseCache and a
     * second run must not reset it while the first reads tables.
     */
    private val GEODATABASE_LOCK = Any()

    /**
     * Build map layer for each geodatabase downloaded in app cache.
     */
    private fun loadGeodatabaseTables() {
        (com.welvavex.common.Platform.getInstance() as FxPlatform).background {
            // Runs on a background thread; the only hand-off back to the UI is the dispatch at the
            // end.
            synchronized(GEODATABASE_LOCK) {
                val assetMapLayerSelections = State.getInstance().getAssetMapLayerSelections(State.getInstance().currentModuleId)
                FxGeodatabaseCache.reset()
                val geodatabaseCache = FxGeodatabaseCache.getInstance<Geodatabase, GeodatabaseFeatureTable, Feature, FxGeodatabaseWrapper>()

                val layerList = mutableMapOf<String, List<FeatureLayer>>()
                // Entries are keyed by feature service URL; each URL can have several
                // geodatabases, so one selected layer can yield one FeatureLayer per geodatabase.
                assetMapLayerSelections.forEach { (featureServiceUrl, mapLayerSelections) ->
                    val geodatabaseWrappers = geodatabaseCache.getWrapped(featureServiceUrl)
                    geodatabaseCache.loadGeoDatabaseFeatureTables(featureServiceUrl)

                    mapLayerSelections.forEach { mapLayerSelection ->
                        val mapLayer = mapLayerSelection.mapLayer

                        // A null label becomes "", and layers are keyed by label, so two
                        // selections with the same label keep only the later one's layers.
                        val layerName = mapLayer.label ?: ""
                        val isOffline = !mapLayer.isOnline
                        // A missing layer index falls back to table 0.
                        val layerIndex = mapLayer.layerIndex ?: 0
                        LogUtils.i("$layerName (layerIndex=$layerIndex isOffline=${isOffline})")
                        // Online layers are skipped; only layers with local geodatabase tables are
                        // built here.
                        if (isOffline) {
                            val tables = geodatabaseWrappers.map { geodatabaseWrapper ->
                                geodatabaseWrapper.getTableByLayerIndex(layerIndex.toLong()).geodatabaseTable as GeodatabaseFeatureTable
                            }
                            val layers: List<FeatureLayer> = tables.map { table ->
                                val layer = table.layer ?: FeatureLayer(table)
                                layer.name = layerName
                                // Visibility is taken from the store's saved state for this layer.
                                layer.isVisible = MapStore.state.readLayerVisibility(layer)
                                layer
                            }
                            layerList[layerName] = layers
                        }
                    }
                }

                // If nothing offline was found, no action is sent and didAddLayers stays unset.
                if (layerList.isNotEmpty()) {
                    MapStore.dispatch(AddLayersAction(layerList))
                }
            }
        }
    }

    /**
     * Adds the table's existing layer, or a new one for it, straight to the map, without the
     * naming and visibility steps used in loadGeodatabaseTables.
     */
    private fun addLayerForGeodatabaseTable(geodatabaseFeatureTable: GeodatabaseFeatureTable, mapLayerSelection: MapLayerSelection) {
        var assetLayer = geodatabaseFeatureTable.layer
        if (assetLayer == null) {
            assetLayer = FeatureLayer(geodatabaseFeatureTable)
        }

        mapView.map.operationalLayers.add(assetLayer)
    }

    private fun configureLayer() {}

    /**
     * Logs each feature service URL with the label, index and online flag of its selected layers,
     * then a separator line, without building any layers.
     */
    private fun loadGeodatabaseTables_printout() {
        val assetMapLayerSelections = State.getInstance().getAssetMapLayerSelections(State.getInstance().currentModuleId)
        assetMapLayerSelections.forEach { (featureServiceUrl, mapLayerSelections) ->
            LogUtils.i(featureServiceUrl)
            mapLayerSelections.forEach { mapLayerSelection ->
                val mapLayer = mapLayerSelection.mapLayer

                val featureLayerName = mapLayer.label ?: ""
                val isOnline = mapLayer.isOnline
                val layerIndex = mapLayer.layerIndex ?: 0
                LogUtils.i("$featureLayerName (layerIndex=$layerIndex isOnline=${isOnline})")
            }
            LogUtils.i("-------------------------")
        }
    }

    private fun addDomainItemsToMapView() {
        // Work orders of the current user in the current module.
        val domainItems = getDomainItems()

        // convert each domain item's WKT geometry into the internal spatial reference
        val domainItemGraphics = domainItems
            .asSequence()
            .mapNotNull { domainItem ->
                FxWktUtils
                    .convert(domainItem.geometry.geometry, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE)
            }

        val graphicOverlay = makeDomainItemGraphicsOverlay()
        // Graphics carry no attributes; how they look depends only on the overlay's renderer from
        // the layer definition.
        graphicOverlay.graphics.addAll(domainItemGraphics.map { g -> Graphic(g) })
        mapView.graphicsOverlays.add(graphicOverlay)
        domainItemOverlay = graphicOverlay
    }

    /**
     * Builds a status overlay: converted work order points tagged as not started, plus four fixed
     * points, one for each of the not started, started, completed and failed groups.
     */
    private fun addChildDomainItemsToMapView() {
        val graphicOverlay = makeChildDomainItemGraphicsOverlay()
        val domainItemGraphics = getChildDomainItems()
            .mapNotNull { domainItem ->
                FxWktUtils
                    .convert(domainItem.geometry.geometry, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE)
            }
        domainItemGraphics.forEach {
            val domainItemPointGraphic = Graphic()
            domainItemPointGraphic.geometry = it
            // The workOrderStatusGroup attribute is the field the UniqueValueRenderer matches to
            // pick a picture symbol.
            domainItemPointGraphic.attributes["workOrderStatusGroup"] = WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED.getName()
            graphicOverlay.graphics.add(domainItemPointGraphic)
        }

        val lng1 = Point.fromJson("{\"x\":-8619632.1702425089,\"y\":4726290.4945622748,\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857}}")
        val graphic1 = Graphic(lng1, mapOf("workOrderStatusGroup" to WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED.getName()))
        graphicOverlay.graphics.add(graphic1)

        val lng2 = Point.fromJson("{\"x\":-8619635.3429924622,\"y\":4725966.8740670942,\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857}}")
        val graphic2 = Graphic(lng2, mapOf("workOrderStatusGroup" to WorkOrderStatusGroupData.Name.MOBILE_STARTED.getName()))
        graphicOverlay.graphics.add(graphic2)

        val lng3 = Point.fromJson("{\"x\":-8619619.4792426992,\"y\":4725655.944571726,\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857}}")
        val graphic3 = Graphic(lng3, mapOf("workOrderStatusGroup" to WorkOrderStatusGroupData.Name.MOBILE_COMPLETED.getName()))
        graphicOverlay.graphics.add(graphic3)

        val lng4 = Point.fromJson("{\"x\":-8619632.1702425089,\"y\":4725325.9785766397,\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857}}")
        val graphic4 = Graphic(lng4, mapOf("workOrderStatusGroup" to WorkOrderStatusGroupData.Name.MOBILE_FAILED.getName()))
        graphicOverlay.graphics.add(graphic4)

        mapView.graphicsOverlays.add(graphicOverlay)
        childDomainItemOverlay = graphicOverlay
    }

    /**
     * Suspends until the geodatabase finishes loading and resumes with it when LOADED, or with
     * null on any other status, so a failed load returns null and does not throw.
     */
    private suspend fun loadGeodatabase(pathname: String) = suspendCoroutine<Geodatabase?> { continuation ->
        val geodatabase = Geodatabase(File(pathname).absolutePath)
        geodatabase.addDoneLoadingListener {
            if (geodatabase.loadStatus == LoadStatus.LOADED) {
                continuation.resume(geodatabase)
            } else {
                continuation.resume(null)
            }
        }
        // The listener is attached before loadAsync so the load result is not missed.
        geodatabase.loadAsync()
    }

    /**
     * given a collection of map layer selections, returns graphic overlays representing each layer
     */
    private fun makeDomainItemMapLayerSelections(mapLayerSelections: Collection<MapLayerSelection>): Map<MapLayer, GraphicsOverlay> {
        // Works because a sequence passes each element through the whole chain before the next, so
        // layer still holds the current selection when the final map pairs it with its overlay.
        var layer: MapLayer? = null // used to hold a map layer reference between graphics overlays mapping steps (result is needed to form the tuple layer to overlay)

        val pairs = mapLayerSelections
            .asSequence()
            .mapNotNull {
                // Throws NullPointerException if a selection has no map layer.
                layer = it.mapLayer!! // capture the map layer
                // Selections with no layer definition, or a definition with no drawing info, drop
                // out of the result.
                ConfigDataKt.getFeatureLayerDefinition(layer!!.layerUrl, layer?.webMapLayerId) // look up the layer definition (including drawing info json blob)
            }
            .mapNotNull { it.drawingInfoJson }
            .map { json -> // map each drawing info json blob to a graphics overlay
                layer!! to GraphicsOverlay().apply {
                    // Each overlay draws with the renderer parsed from its layer's drawing info
                    // JSON.
                    renderer = Renderer.fromJson(json)
                }
            }
            .toMap()

        return pairs
    }

    private fun makeDomainItemGraphicsOverlay(): GraphicsOverlay {
        val mapLayerSelections = State.getInstance().getMapLayerSelections(State.getInstance().currentModuleId,
            MapLayer.MapLayerType.WorkOrderDetail, true)
        // Uses the first work order detail layer with drawing info; if none qualifies, first()
        // throws NoSuchElementException.
        return makeDomainItemMapLayerSelections(mapLayerSelections).values.first()
    }

    private fun getDomainItems(): List<DomainItemListItem> {
        val userId = State.getInstance().currentUserId
        val currentModuleId = State.getInstance().currentModuleId

        // get work orders for the current user and module
        return DomainItem.getWorkOrders(listOf(userId), currentModuleId, null, null)
    }

    private fun makeChildDomainItemUrl(name: String) : String {
        return "Images/Asset Status.xcassets/" + name + ".imageset/" + name + "@2x.png"
    }

    private fun makeChildDomainItemGraphicsOverlay() : GraphicsOverlay {
        val rv = GraphicsOverlay()

        // The marker is chosen by matching the workOrderStatusGroup attribute against each unique
        // value's values.
        rv.renderer = UniqueValueRenderer().apply {
            fieldNames.add("workOrderStatusGroup")

            this.uniqueValues.add(UniqueValueRenderer.UniqueValue().apply{
                this.symbol = PictureMarkerSymbol(Image(makeChildDomainItemUrl("asset_map_status_notstarted_normal"))).apply {
                    // Each marker is drawn 30 by 37.5 (a 4:5 ratio) and shifted 16 along Y from
                    // its point.
                    this.width = 30f
                    this.height = 37.5f
                    this.offsetY = 16f
                }
                this.values.add(WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED.getName()) // not started
            })

            this.uniqueValues.add(UniqueValueRenderer.UniqueValue().apply{
                this.symbol = PictureMarkerSymbol(Image(makeChildDomainItemUrl("asset_map_status_inprogress_normal"))).apply {
                    this.width = 30f
                    this.height = 37.5f
                    this.offsetY = 16f
                }
                this.values.add(WorkOrderStatusGroupData.Name.MOBILE_STARTED.getName()) // in progress
            })

            this.uniqueValues.add(UniqueValueRenderer.UniqueValue().apply{
                this.symbol = PictureMarkerSymbol(Image(makeChildDomainItemUrl("asset_map_status_completed_normal"))).apply {
                    this.width = 30f
                    this.height = 37.5f
                    this.offsetY = 16f
                }
                this.values.add(WorkOrderStatusGroupData.Name.MOBILE_COMPLETED.getName()) // completed
            })

            this.uniqueValues.add(UniqueValueRenderer.UniqueValue().apply{
                this.symbol = PictureMarkerSymbol(Image(makeChildDomainItemUrl("asset_map_status_failed_normal"))).apply {
                    this.width = 30f
                    this.height = 37.5f
                    this.offsetY = 16f
                }
                this.values.add(WorkOrderStatusGroupData.Name.MOBILE_FAILED.getName()) // failed
            })

            // UNKNOWN reuses the not started image, so unknown and not started items look the
            // same.
            this.uniqueValues.add(UniqueValueRenderer.UniqueValue().apply{
                this.symbol = PictureMarkerSymbol(Image(makeChildDomainItemUrl("asset_map_status_notstarted_normal"))).apply {
                    this.width = 30f
                    this.height = 37.5f
                    this.offsetY = 16f
                }
                this.values.add(WorkOrderStatusGroupData.Name.UNKNOWN.getName()) // unknown
            })
        }

        return rv
    }

    private fun getChildDomainItems(): List<DomainItemListItem> {
        val userId = State.getInstance().currentUserId
        val currentModuleId = State.getInstance().currentModuleId

        // get work orders for the current user and module
        return DomainItem.getWorkOrders(listOf(userId), currentModuleId, null, null)
    }

    override fun onDestroy() {
        // Disposes the map view before unsubscribing, so no later updateViews call should run
        // against it.
        mapView.dispose()
        // The bound reference equals the one given to subscribe, as Kotlin bound references with
        // the same receiver and function compare equal.
        MapStore.unsubscribe(::updateViews)
        super.onDestroy()
    }

    private fun updateViews(state: MapState) {
        // State can be dispatched from the background loader, so all map changes are moved onto
        // the FX thread.
        Platform.runLater {
            if (state.didBaseMapOptionChange) {
                val option = state.basemapOption
                val basemap = when (option.optionType) {
                    BasemapOptionType.Online -> Basemap(ArcGISTiledLayer(option.url))
                    // Reads a tile cache from the app cache; with root "/cache" and file "a.tpk"
                    // the path is "/cache/Maps/a.tpk".
                    BasemapOptionType.Offline -> {
                        val platform = com.welvavex.common.Platform.getInstance() as FxPlatform
                        val filepath = platform.externalCacheRoot.absolutePath
                        val filename = getOfflineBasemapFileName()
                        Basemap(ArcGISTiledLayer(TileCache("$filepath/Maps/$filename")))
                    }
                    // Listed factory styles map to themselves; any other style falls back to
                    // ARCGIS_IMAGERY_STANDARD.
                    BasemapOptionType.Factory -> when(option.factoryBasemapType) {
                        BasemapStyle.ARCGIS_DARK_GRAY -> Basemap(BasemapStyle.ARCGIS_DARK_GRAY)
                        BasemapStyle.ARCGIS_IMAGERY_STANDARD -> Basemap(BasemapStyle.ARCGIS_IMAGERY_STANDARD)
                        BasemapStyle.ARCGIS_IMAGERY -> Basemap(BasemapStyle.ARCGIS_IMAGERY)
                        BasemapStyle.ARCGIS_LIGHT_GRAY -> Basemap(BasemapStyle.ARCGIS_LIGHT_GRAY)
                        BasemapStyle.valueOf(StandardBasemaps.NATIONAL_GEOGRAPHIC) -> Basemap(BasemapStyle.valueOf(StandardBasemaps.NATIONAL_GEOGRAPHIC))
                        BasemapStyle.ARCGIS_NAVIGATION -> Basemap(BasemapStyle.ARCGIS_NAVIGATION)
                        BasemapStyle.ARCGIS_OCEANS -> Basemap(BasemapStyle.ARCGIS_OCEANS)
                        BasemapStyle.OSM_STANDARD -> Basemap(BasemapStyle.OSM_STANDARD)
                        BasemapStyle.ARCGIS_STREETS -> Basemap(BasemapStyle.ARCGIS_STREETS)
                        BasemapStyle.ARCGIS_STREETS_NIGHT -> Basemap(BasemapStyle.ARCGIS_STREETS_NIGHT)
                        BasemapStyle.ARCGIS_STREETS_RELIEF -> Basemap(BasemapStyle.ARCGIS_STREETS_RELIEF)
                        BasemapStyle.ARCGIS_TOPOGRAPHIC -> Basemap(BasemapStyle.ARCGIS_TOPOGRAPHIC)
                        BasemapStyle.ARCGIS_TERRAIN -> Basemap(BasemapStyle.ARCGIS_TERRAIN)
                        else -> Basemap(BasemapStyle.ARCGIS_IMAGERY_STANDARD)
                    }
                }
                // The viewpoint is reset once the new basemap has finished loading successfully.
                this.map1.basemap = basemap
                basemap.addDoneLoadingListener {
                    if (basemap.loadStatus == LoadStatus.LOADED) {
                        this.mapView.setViewpointAsync(this.viewpoint)
                    }
                }
            }

            state.locateDisplayItem?.let {
                // Assumes the item's geometry is a Point; any other geometry throws
                // ClassCastException here.
                val point = it.geometry as Point
                val rv = Viewpoint(point, state.zoomScale)
                // Zooms to the point at the state's scale, animating over one second.
                this.mapView.setViewpointAsync(rv, 1f)
            }

            if (state.didAddLayers) {
                // Layers are added only to an empty map, so a repeated didAddLayers does not
                // duplicate them; reloadMapLayers empties the list first to allow a fresh add.
                if (mapView.map.operationalLayers.size == 0) {
                    MapState.layerByLayerKey?.values?.let { mapView.map.operationalLayers.addAll(it) }
                }
            }
        }
    }

    /**
     * Picks the offline basemap file and saves its file name as the PREF_BASEMAP preference.
     */
    private fun getOfflineBasemapFileName(): String {
        val savedBasemap = ConfigData.getUserPreference(State.getInstance().currentUserId, "PREF_BASEMAP")
        val basemapArtifacts: Map<String, Artifact> = State.getInstance().queryLatestBasemapArtifacts()
        // Uses the saved artifact, by file name or name, else the first. An empty map throws
        // IndexOutOfBoundsException.
        val basemap = basemapArtifacts.values.firstOrNull { it.fileName == savedBasemap || it.name == savedBasemap }
            ?: basemapArtifacts.toList()[0].second
        State.getInstance().getLocalBasemapDefinition(basemap.name)
        val basemapFilename = basemap.fileName
        // Saving the file name means the next call matches by fileName; for example saved "B"
        // matching an artifact named "B" with file "b.tpk" stores "b.tpk".
        ConfigData.insertOrUpdateUserPreference(State.getInstance().currentUserId, "PREF_BASEMAP", basemapFilename)
        return basemapFilename
    }

    /**
     * Mobile work order states, each identified by its status group name.
     */
    enum class WorkOrderState(val id: String) {
        NotStarted(id = WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED.getName()), // 0
        Started(id = WorkOrderStatusGroupData.Name.MOBILE_STARTED.getName()), // 1
        Completed(id = WorkOrderStatusGroupData.Name.MOBILE_COMPLETED.getName()), // 2
        Failed(id = WorkOrderStatusGroupData.Name.MOBILE_FAILED.getName()), // 3
        Unknown(id = WorkOrderStatusGroupData.Name.UNKNOWN.getName()) // unknown
    ;
        /**
         * String interpolation and toString give the status group name, not the constant name.
         */
        override fun toString() = id
    }
}
