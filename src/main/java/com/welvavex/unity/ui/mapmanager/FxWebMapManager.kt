/*
 * Loads the web map configured for the current module into the controller's map view, then links
 * its feature layers to the module's asset layer selections. mapViewDidLoad reads the web map id
 * on a background thread, and loadWebMap builds the portal map on the foreground. Once the map has
 * loaded, createMapLayersFromWebMap runs on the shared coroutine scope and names each matching
 * layer, sets its visibility and registers it with the controller. Where a feature service has a
 * cached offline geodatabase, loadAssetLayer swaps the online layers and tables for geodatabase
 * ones. A geodatabase-complete event repeats that swap for one service.
 */
package com.welvavex.unity.ui.mapmanager

import com.esri.arcgisruntime.arcgisservices.LabelDefinition
import com.welvavex.util.arcgis.FxGeodatabaseWrapper
import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.layers.GroupLayer
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.loadable.Loadable
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.security.Credential
import com.esri.core.geometry.SpatialReference
import com.google.common.collect.LinkedListMultimap
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.GenerateGeodatabaseCompleteEvent
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.ConfigDataKt
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.config.BasemapDefinitionData
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.ModuleWebMapConfig
import com.welvavex.unity.ui.mapmanager.porting.BaseMapViewController
import com.welvavex.unity.ui.utils.KeyringUtils
import com.welvavex.util.arcgis.FxGeodatabaseCache
import com.welvavex.util.arcgis.FxMapUtils
import com.welvavex.util.arcgis.GeodatabaseTableWrapper

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe

class FxWebMapManager(val baseMapViewController: BaseMapViewController) :
    FxMapManager(baseMapViewController) {

    /**
     * Stays empty when the module has no web map config, so the portal item is then built with an
     * empty id.
     */
    var webMapId: String = String()
    var basemapDefinition: BasemapDefinitionData? = null
    /**
     * Runs layer building, table loading and event-driven reloads on the Default dispatcher. Once
     * cancelJobs cancels it, later launches on it do not run.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    override fun mapViewDidLoad() {
        LogUtils.i("FxWebMapManager mapViewDidLoad")
        // The config lookup runs off the UI thread, and loadWebMap then moves back to the
        // foreground to touch the map view.
        Platform.getInstance().background {
            val moduleWebMapConfig: ModuleWebMapConfig? =
                ModuleWebMapConfig.get(State.getInstance().currentModuleId)
            webMapId = moduleWebMapConfig?.webMapId ?: String()
            loadWebMap()
        }
    }

    private fun loadWebMap() {
        Platform.getInstance().foreground {
            // Portal is built with login required, against whatever baseUrl resolves to when this
            // runs.
            val portal = Portal(baseUrl, true)
            val webmapItem = PortalItem(portal, webMapId)
            val arcGISCredentialJson: String =
                KeyringUtils.retrievePassword("ArcGIS-Credentials")
            // A stored credential is attached only when the keyring returns non-empty JSON;
            // otherwise the portal is left to its own sign-in handling.
            if (arcGISCredentialJson.isNotEmpty()) {
                val credential = Credential.fromJson(arcGISCredentialJson)
                portal.setCredential(credential)
            }
            baseMapViewController.mapView.map = ArcGISMap(webmapItem)
            // The listener fires once the map finishes loading, whether it succeeded or failed.
            baseMapViewController.mapView.map.addDoneLoadingListener {
                val status = baseMapViewController.mapView.map.loadStatus
                if (baseMapViewController.mapView.map.loadStatus == LoadStatus.LOADED) {
                    baseMapViewController.mapView.graphicsOverlays.clear()
                    createMapLayersFromWebMap()
                } else {
                    // The error is read before the map is set to null, because after that line map
                    // no longer refers to the failed map.
                    val errorMessage = baseMapViewController.mapView.map?.loadError?.message
                    baseMapViewController.mapView.map = null
                    val message =
                        "Unable load WebMap with Id - $webMapId - LoadStatus - $status - ErrorMessage - $errorMessage"
                    LogUtils.e(message)
                }
            }
        }

    }

    private fun createMapLayersFromWebMap() {
        // Every call resets the shared layer collections, so refreshMap rebuilds them from scratch
        // rather than adding to them.
        scope.launch {
            filteredWorkOrderIds = HashSet()
            LogUtils.i("Creating asset map layers for web map...")

            assetMapLayers =
                State.getInstance()
                    .getAssetMapLayerSelections(State.getInstance().currentModuleId)

            assetLayers = LinkedListMultimap.create()
            onlineAssetLayers = HashMap()
            val mapLayerSelections = mutableListOf<MapLayerSelection>()
            for (mapLayerSelection in assetMapLayers.values) {
                mapLayerSelections.addAll(mapLayerSelection)
            }

            // Keys are selection descriptions, which are compared with layer names below. If two
            // selections share a description, the later one wins.
            val mapLayerSelectionMap = mapLayerSelections.associateBy { it.description }
            for (layer in baseMapViewController.mapView.map.operationalLayers) {
                if (layer is GroupLayer) {
                    for (groupLayer in layer.layers) {
                        if (groupLayer is com.esri.arcgisruntime.layers.FeatureLayer) {
                            // The layer is loaded first so that its feature table can be queried
                            // for geometry.
                            FxMapUtils.load(groupLayer)

                            if (groupLayer.featureTable.hasGeometry()) {
                                // Children of a group layer are matched by the group's name
                                val assetLayerSelection = mapLayerSelectionMap[layer.name]
                                if (assetLayerSelection != null) {
                                    // Every child of a matched group maps to the same selection,
                                    // so when a group has several children with geometry, the last
                                    // child stays in onlineAssetLayers. Each child is still
                                    // configured.
                                    onlineAssetLayers[assetLayerSelection] = groupLayer
                                    configureLayer(
                                        groupLayer,
                                        groupLayer.name,
                                        assetLayerSelection.id!!,
                                        assetLayerSelection.isSelected
                                    )
                                }
                            }
                        }
                    }
                } else if (layer is com.esri.arcgisruntime.layers.FeatureLayer) {
                    FxMapUtils.load(layer)
                    if (layer.featureTable.hasGeometry()) {
                        val assetLayerSelection = mapLayerSelectionMap[layer.name]
                        if (assetLayerSelection != null) {
                            onlineAssetLayers[assetLayerSelection] = layer
                            configureLayer(
                                layer,
                                layer.name,
                                assetLayerSelection.id!!,
                                assetLayerSelection.isSelected
                            )
                        }
                    }
                }
            }

            // Only services with at least one selection whose map layer is not online go on to
            // offline loading. For example, a service with selections online=true and online=false
            // is loaded; one with only online=true is skipped.
            if (assetMapLayers != null) {
                for (featureService in assetMapLayers.keys) {
                    val isAvailableOnline =
                        assetMapLayers[featureService]?.any { !it.mapLayer.isOnline } == true
                    if (isAvailableOnline) {
                        // loadAssetLayer suspends until its tables are loaded and the layers
                        // swapped, so completion below runs only after every such service has been
                        // processed.
                        loadAssetLayer(featureService, assetMapLayers[featureService])
                    }
                }
            }

            completion.run()
        }
    }

    /**
     * Replaces the map's online layers and tables for one feature service with those from its
     * cached geodatabases. It returns at once when the service is not in the cache.
     */
    private suspend fun loadAssetLayer(
        featureServiceUrl: String,
        mapLayerSelections: Set<MapLayerSelection>?
    ) {
        val unitySyncCache = FxGeodatabaseCache.getInstance<Geodatabase, GeodatabaseFeatureTable, Feature, FxGeodatabaseWrapper>()
        if (!unitySyncCache.isCached(featureServiceUrl)) {
            return
        }
        val geodatabases = unitySyncCache.getWrapped(featureServiceUrl)

        val loadingTablesTasks = Collections.synchronizedList(ArrayList<Deferred<Unit>>())

        for (geodatabase in geodatabases.mapNotNull { it.geodatabase }) {
            // The geodatabase itself must be loaded before its feature tables can be listed.
            if (geodatabase.loadStatus == LoadStatus.NOT_LOADED) {
                LogUtils.i("Loading geodb before loading the tables.")
                FxMapUtils.load(geodatabase)
            }
            // One async job per geodatabase loads its tables, so that several geodatabases load
            // concurrently. All of them are awaited before any matching starts.
            loadingTablesTasks.add(scope.async {
                for (table in geodatabase.geodatabaseFeatureTables) {
                    table?.let {
                        FxMapUtils.load(table)
                    }
                }
            })
        }
        for (task in loadingTablesTasks) {
            task.await()
        }

        // For Each Asset Layer
        if (mapLayerSelections != null) {
            for (mapLayerSelection in mapLayerSelections) {
                for (geodatabase in geodatabases) {
                    // The geodatabase table is found by the selection's layer index; geodatabases
                    // lacking that index are skipped.
                    val gdbTable =
                        geodatabase.getTableByLayerIndex(mapLayerSelection.mapLayer.layerIndex.toLong())
                    if (gdbTable == null) {
                        LogUtils.i("Table not found in geodatabase " + mapLayerSelection.mapLayer.layerUrl)
                        continue
                    }
                    // Both operational layers and standalone tables are scanned, because a service
                    // layer may appear in the map in either form.
                    val layers =
                        baseMapViewController.mapView.map.operationalLayers + baseMapViewController.mapView.map.tables
                    for (layer in layers) {
                        FxMapUtils.load(layer)
                        // GroupLayer is checked first, and its children are matched one by one.
                        // The break ends only the child loop, so later top-level layers are still
                        // examined.
                        if (layer is GroupLayer) {
                            for (groupLayer in layer.layers) {
                                if (groupLayer is com.esri.arcgisruntime.layers.FeatureLayer) {
                                    val serviceFeatureLayer = groupLayer.featureTable as ServiceFeatureTable
                                    FxMapUtils.load(serviceFeatureLayer)
                                    // A layer matches only when both the service layer id and the
                                    // service layer name equal those of the geodatabase table.
                                    if (serviceFeatureLayer.serviceLayerId == gdbTable.geodatabaseTable.serviceLayerId &&
                                        serviceFeatureLayer.layerInfo.serviceLayerName == gdbTable.geodatabaseTable.layerInfo.serviceLayerName
                                    ) {
                                        replaceFeatureLayerInMap(groupLayer, gdbTable, mapLayerSelection)
                                        break
                                    }
                                }
                            }
                        } else if (layer is ServiceFeatureTable) {
                            FxMapUtils.load(layer)
                            if (layer.serviceLayerId == gdbTable.geodatabaseTable.serviceLayerId && layer.layerInfo.serviceLayerName == gdbTable.geodatabaseTable.layerInfo.serviceLayerName) {
                                replaceFeatureLayerInMap(layer, gdbTable, mapLayerSelection)
                            }
                        } else if (layer is FeatureLayer) {
                            val serviceFeatureLayer = layer.featureTable as ArcGISFeatureTable
                            FxMapUtils.load(serviceFeatureLayer)
                            if (serviceFeatureLayer.serviceLayerId == gdbTable.geodatabaseTable.serviceLayerId &&
                                serviceFeatureLayer.layerInfo.serviceLayerName == gdbTable.geodatabaseTable.layerInfo.serviceLayerName
                            ) {
                                replaceFeatureLayerInMap(layer, gdbTable, mapLayerSelection)
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Swaps one map layer or standalone table for its geodatabase counterpart on the foreground
     * thread. A FeatureLayer is replaced in the list that holds it, and a ServiceFeatureTable is
     * replaced in the map's tables.
     */
    private fun replaceFeatureLayerInMap(
        layer: Loadable,
        gdbTable: GeodatabaseTableWrapper<GeodatabaseFeatureTable, Feature>,
        mapLayerSelection: MapLayerSelection
    ) {
        Platform.getInstance().foreground {
        val serviceFeatureLayer = if (layer is FeatureLayer)
            layer.featureTable as ArcGISFeatureTable
        else
            layer as ArcGISFeatureTable
        if (layer is FeatureLayer) {
            LogUtils.i("replacing layer with geoDatabase layer " + serviceFeatureLayer.serviceLayerId)
            // Reuses the layer already attached to the geodatabase table if there is one, so
            // repeated swaps do not create duplicate layers for the same table.
            val gdbLayer = gdbTable.geodatabaseTable.layer
                ?: FeatureLayer(gdbTable.geodatabaseTable)
            val layerList = baseMapViewController.mapView.map.operationalLayers.listHolding(layer)
            val layerIndex = layerList.indexOf(layer)
            // The swap and its renderer setup happen only if the online layer is still present and
            // the geodatabase layer is not already in that list. This keeps a second event for the
            // same service from inserting the layer twice.
            if (layerIndex >= 0 && !layerList.contains(gdbLayer)) {
                configureRendererForFeatureLayer(gdbLayer, mapLayerSelection)
                layerList[layerIndex] = gdbLayer
            }
            if (gdbTable.geodatabaseTable.hasGeometry()) {
                // The selection moves from the online map to the offline multimap, and the new
                // layer is configured using the selection's label as its name.
                onlineAssetLayers?.remove(mapLayerSelection)
                assetLayers?.put(mapLayerSelection, gdbLayer)
                configureLayer(gdbLayer, mapLayerSelection)
            }
        } else if (layer is ServiceFeatureTable) {
            LogUtils.i("replacing table with geodatabase table " + serviceFeatureLayer.serviceLayerId)
            // If the table is no longer in the map (index -1), nothing is replaced.
            val index = baseMapViewController.mapView.map.tables.indexOf(layer)
            if (index >= 0) baseMapViewController.mapView.map.tables[index] = gdbTable.geodatabaseTable
        }
        }
    }

    /**
     * Convenience overload that takes the name, id and default selection state from a
     * MapLayerSelection; here isFormLayer is always false.
     */
    fun configureLayer(layer: Layer, mapLayerSelection: MapLayerSelection) {
        configureLayer(
            layer,
            mapLayerSelection.mapLayer.label,
            mapLayerSelection.id!!,
            mapLayerSelection.isSelected
        )
    }

    @JvmOverloads
    fun configureLayer(
        layer: Layer,
        layerName: String?,
        layerId: Long,
        layerIsSelected: Boolean,
        isFormLayer: Boolean = false
    ) {
        // The user's stored preference can override the default visibility passed in as
        // layerIsSelected.
        layer.name = layerName
        layer.isVisible = isVisible(layerId, layerIsSelected, isFormLayer)

        // The controller looks layers up by object for their id and by name for searchability, so
        // two layers with the same name share one searchable entry and the last one written wins.
        baseMapViewController.layerIdentifier[layer] = layerId
        baseMapViewController.searchableLayersMap[layerName] =
            isSearchable(layerId, layerIsSelected, isFormLayer)
    }

    /**
     * Applies a renderer, labels and scale range from the locally stored feature layer definition
     * that matches the selection's feature layer URL and web map layer id.
     */
    private fun configureRendererForFeatureLayer(gdbLayer: FeatureLayer, mapLayerSelection: MapLayerSelection) {
        val fileLayerDefinition =
            ConfigDataKt.getFeatureLayerDefinition(
                mapLayerSelection.mapLayer.featureLayerUrl,
                mapLayerSelection.mapLayer.webMapLayerId
            )
        if (fileLayerDefinition?.drawingInfoJson != null) {
            val renderer = FxMapUtils.getRendererFromJson(fileLayerDefinition.drawingInfoJson, null)
            if (renderer != null) {
                gdbLayer.renderer = renderer
            }
            val labelingDefinitions =
                FxMapUtils.getLabelingInfoFromJson(fileLayerDefinition.drawingInfoJson)
            if (labelingDefinitions != null) {
                // Labels are appended to any definitions the layer already has, and labelling is
                // switched on only when some were parsed.
                gdbLayer.labelDefinitions.addAll(labelingDefinitions as Collection<LabelDefinition>)
                gdbLayer.isLabelsEnabled = true
            }
        }

        // A stored 0.0 leaves the layer's own scale untouched, and 5000.0 sets it. When no
        // definition is found, null != 0.0 holds, so both scales are set to 0.0, which the runtime
        // treats as no limit.
        if (fileLayerDefinition?.maxScale != 0.0) {
            gdbLayer.maxScale = fileLayerDefinition?.maxScale ?: 0.0
        }
        if (fileLayerDefinition?.minScale != 0.0) {
            gdbLayer.minScale = fileLayerDefinition?.minScale ?: 0.0
        }

    }

    /**
     * Reads a per-user, per-module preference keyed by prefix plus id, e.g. id 42, non-form gives
     * "PREF_LAYER_SELECTION_PREFIX42". A stored "true" in any letter case gives true and any other
     * stored text gives false; with no stored value, defaultValue is returned.
     */
    fun isVisible(entityId: Long, defaultValue: Boolean, isFormLayer: Boolean): Boolean {
        var isLayerVisible = defaultValue
        val prefPrefix =
            if (isFormLayer) "PREF_LAYER_SELECTION_PREFIXforms" else "PREF_LAYER_SELECTION_PREFIX"
        val visibilityValue = ConfigData.getUserPreference(
            State.getInstance().currentUserId,
            State.getInstance().currentModuleId,
            prefPrefix + entityId
        )
        if (visibilityValue != null) {
            isLayerVisible = visibilityValue.toBoolean()
        }
        return isLayerVisible
    }

    /**
     * Same lookup as isVisible, but under the searchable prefixes, with forms using their own
     * prefix.
     */
    fun isSearchable(
        entityId: Long,
        defaultValue: Boolean,
        isFormLayer: Boolean
    ): Boolean {
        var isLayerSearchable = defaultValue
        val prefPrefix =
            if (isFormLayer) "PREF_LAYER_SEARCHABLE_PREFIXforms" else "PREF_LAYER_SEARCHABLE_PREFIX"
        val searchableValue = ConfigData.getUserPreference(
            State.getInstance().currentUserId,
            State.getInstance().currentModuleId,
            prefPrefix + entityId
        )
        if (searchableValue != null) {
            isLayerSearchable = searchableValue.toBoolean()
        }
        return isLayerSearchable
    }

    override fun mapViewWillAppear() {

    }

    override fun mapViewWillDisappear() {

    }

    /**
     * Re-runs layer matching against the map currently held by the view, without reloading the web
     * map.
     */
    fun refreshMap() {
        createMapLayersFromWebMap()
    }

    /**
     * Builds the full extent from the first basemap layer only. Returns null when the basemap has
     * no base layers.
     */
    override fun getFullExtent(): MapGeometry? {
        var geometry: MapGeometry? = null
        if (baseMapViewController.mapView.map.basemap.baseLayers != null &&
            baseMapViewController.mapView.map.basemap.baseLayers.isNotEmpty()
        ) {
            val layer = baseMapViewController.mapView.map.basemap.baseLayers[0]
            val extent = layer.fullExtent
            val envelope =
                com.esri.core.geometry.Envelope(extent.xMin, extent.yMin, extent.xMax, extent.yMax)
            // The spatial reference is null unless the map has finished loading, so the geometry
            // can then carry no spatial reference.
            val spatialReference = getSpatialReference()
            geometry = MapGeometry.create(envelope as com.esri.core.geometry.Geometry, spatialReference)
        }
        return geometry
    }

    fun getSpatialReference(): SpatialReference? {
        if (baseMapViewController.mapView.map.loadStatus == LoadStatus.LOADED) {
            val spatialReferenceVal = baseMapViewController.mapView.map.spatialReference
            // Only the wkid is carried over into the core-geometry SpatialReference.
            return SpatialReference.create(spatialReferenceVal.wkid)
        }
        return null
    }

    override fun getMaxScale(): Double? {
        return baseMapViewController.mapView.map.maxScale
    }

    /**
     * Called through EventBus when a geodatabase has been generated. Only URLs that exactly match
     * a key of the module's asset layer map are handled; the rest return immediately.
     */
    @Subscribe
    fun onGenerateGeodatabaseCompleteEvent(generateGeodatabaseCompleteEvent: GenerateGeodatabaseCompleteEvent) {
        val featureLayerUrl = generateGeodatabaseCompleteEvent.featureServiceURL
        val key = assetMapLayers?.keys?.firstOrNull { it == featureLayerUrl } ?: return
        scope.launch {
            loadAssetLayer(featureLayerUrl, assetMapLayers?.get(key))
        }
    }

    /**
     * Cancelling is permanent for this scope, so later refreshMap calls or events launch nothing.
     */
    override fun cancelJobs() {
        if (scope.isActive) {
            scope.cancel()
        }
    }

    /**
     * Recomputed on every access from the saved SSO provider name and the organisation's SSO
     * config. It is an empty string when no config or base URL is found.
     */
    val baseUrl: String
        get() {
            val organisationData = DeviceGlobalData.getOrganisation()
            val selectedSSOProvider =
                PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_sso_provider_name.name, null)
            val selectedOrgSSOConfig =
                ConfigData.getSelectedOrganisationSsoConfig(
                    selectedSSOProvider,
                    organisationData
                )
            var createUrl = ""
            if (selectedOrgSSOConfig != null && selectedOrgSSOConfig.baseUrl != null) {
                createUrl = selectedOrgSSOConfig.baseUrl!!
            }
            return createUrl
        }

}
