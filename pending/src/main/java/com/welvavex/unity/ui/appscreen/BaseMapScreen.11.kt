package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawersStack
import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.GenerateGeodatabaseCompleteEvent
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.WebMapRefreshEvent
import com.welvavex.unity.cityworks.ui.CityworksTemplatePicker
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemListFilter
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.MapState
import com.welvavex.unity.data.ReplicaListItem
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.ui.FilterConfigCache
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.bars.SearchBar
import com.welvavex.unity.ui.bars.StatusBar
import com.welvavex.unity.ui.map.FxLocationSearch
import com.welvavex.unity.ui.map.FxMapAssetSearchAsyncTask
import com.welvavex.unity.ui.mapmanager.FxWebMapManager
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.AssetSearchManager
import com.welvavex.unity.util.ReplicaItem
import com.welvavex.util.IndexedLinkedHashMap
import com.welvavex.util.arcgis.GenerateGeodatabase
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BorderPane
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class BaseMapScreen : Screen(), IMapScreen {
    private val mapState: MapState
    private val showFloatingActionButton: SimpleBooleanProperty
    private var statusBar: StatusBar? = null
    private var geoDatabaseGenerationStatusImage: ImageView? = null
    private var geoDatabaseGenerationStatusLabel: Label? = null
    private lateinit var searchBar: SearchBar
    private var isGlobalSearch: Boolean = false
    private var assetSearchAsyncTask: FxMapAssetSearchAsyncTask? = null
    private val replicaItemMapLayerPlaceholder: MapLayer
    var filterText: String = ""
    private val domainItemListManager = object : DomainItemListManager() {}
    private val baseDomainItemListAdapter = object : DomainItemListAdapter() {}

    override fun _buildNode(context: BuildContext): Node {
        val drawersStack = JFXDrawersStack().apply {
            // The stack and the top bar container are stored in fields so other members can reach
            // them after build.
            drawerStack = this
        }

        BorderPane().apply {
            val topBar = VBox().apply {
                topBarContainer = this
                bindWidths(drawersStack.widthProperty())
            }
            top = topBar
            bindWidths(Navigator.stage.widthProperty())
            setBackgroundColor(this, Colors.grey.get(400))

            val bar = StatusBar()
            statusBar = bar

            bar.onCreate()
            bottom = bar.root

            // The BorderPane is the drawers' content; the returned drawers stack is the root node.
            drawersStack.content = this
        }
        return drawersStack
    }

    private fun setGlobalSearch(globalSearch: Boolean) {
        isGlobalSearch = globalSearch
        // Work orders are loaded only when global search is turned on; turning it off loads
        // nothing.
        if(isGlobalSearch)
            domainItemListManager.loadWorkOrders(null)

        replicaItemMapLayerPlaceholder.label = getText(R.string.search_result_replica_section_title)
    }

    /**
     * Only work orders whose type's parent filter config matches are kept; the text filter is then
     * applied to that reduced set.
     */
    private fun postLoadWorkorders(domainItems: List<DomainItemListItem>) {
        val filteredDomainItems = ArrayList<DomainItemListItem>()
        for (domainItemListItem in domainItems) {
            val workOrderType = ConfigData.getWorkOrderType(domainItemListItem.workOrderTypeId)
            val filterConfig = FilterConfigCache.getParentFilterConfig(workOrderType.domainItemClassificationId)
            if (DomainItemListFilter.matches(domainItemListItem, filterConfig)) {
                filteredDomainItems.add(domainItemListItem)
            }
        }
        baseDomainItemListAdapter.setItems(filteredDomainItems)

        baseDomainItemListAdapter.filterWithText(filterText, false)
        // Null entries from the adapter are dropped before grouping.
        val domainItemResults = baseDomainItemListAdapter.createFilteredItemList().filterNotNull()
        val mapDomainItems = groupByLayer(domainItemResults)
        // The results or the no-results label are shown on the JavaFX application thread.
        Platform.runLater {
            LogUtils.i("Showing domain item search results for filter: $filterText")
            if (mapDomainItems.isNotEmpty()) {
                _showSearchResults(mapDomainItems, null, null)
            } else {
                Platform.runLater {
                    borderPane?.left = makeStatusLabel(getText(R.string.er_map_query_no_results_title))
                    mapResultsSearchInProgress?.isManaged = true
                }
            }
        }
    }

    // Constructing IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> by grouping the list of FeatureListItem based on MapLayer.
    private fun groupByLayer(featureListItems: List<FeatureListItem>): IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> {
        // The placeholder's label is set before grouping, so the replica group is titled even if
        // global search was never toggled.
        replicaItemMapLayerPlaceholder.label = getText(R.string.search_result_replica_section_title)
        val groupByLayerResults = IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>()
        for (featureListItem in featureListItems) {
            //Exception is for replica item, featureListItem may have null featureInfo.
            val mapLayer = if (featureListItem.featureInfo == null)
                replicaItemMapLayerPlaceholder
            else featureListItem.featureInfo.mapLayerSelection.mapLayer

            // This cast holds because every value in this map is created by arrayListOf below.
            if (groupByLayerResults.containsKey(mapLayer)) {
                (groupByLayerResults[mapLayer]!! as ArrayList<FeatureListItem>).add(featureListItem)
            } else {
                groupByLayerResults[mapLayer] = arrayListOf(featureListItem)
            }
        }
        return groupByLayerResults
    }

    /**
     * Children with null values are skipped, and each remaining child is paired with the same
     * geometry.
     */
    private fun getReplicaItemChildren(replicaItem: ReplicaItem, geometry: MapGeometry): List<ReplicaListItem> =
        replicaItem.findChildren().map { it.value }.filterNotNull().map { ReplicaListItem(it, geometry) }

    private fun searchForLocation() {
        // Any pending asset search is cancelled first so its results do not replace those of the
        // new query.
        cancelPreviousSearchTasks()

        if (State.instance.searchType == State.SearchType.ADDRESS) {
            // Geocode results are cached per filter text. A cached entry, or an empty filter, is
            // shown immediately without a new geocode request.
            val locationSearchResults = State.instance.locationSearchResults[filterText] as ArrayList<*>?
            if (filterText.isNotEmpty() && locationSearchResults == null) { // Search for non-empty string.
                Platform.runLater {
                    mapResultsSearchInProgress?.text = text(R.string.replica_search_in_progress, filterText)
                    mapResultsSearchInProgress?.isManaged = true
                }

                (com.welvavex.common.Platform.instance as FxPlatform).background {
                    FxLocationSearch.getGeocodeResults(filterText, mapState.spatialReference) {
                        showAddressSearchResults()
                    }
                }
            } else {
                showAddressSearchResults()
            }
        } else if (State.instance.searchType == State.SearchType.ASSETS) {
            // The task is kept in a field so the next search can cancel it.
            assetSearchAsyncTask = FxMapAssetSearchAsyncTask(false, null,
                    State.instance.currentModuleId, filterText)
            AssetSearchManager.instance.queueSearch(assetSearchAsyncTask) { onMapAssetSearchResults(it) }
        }
    }

    private fun cancelPreviousSearchTasks() {
        assetSearchAsyncTask?.cancel(true)
        mapResultsSearchInProgress?.isManaged = false
    }

    @Subscribe(sticky = true)
    open fun onWebMapRefreshEvent(event: WebMapRefreshEvent?) {
        // Removing the sticky event means each refresh is handled once; a subscriber that
        // registers later will not receive it again.
        EventBus.getDefault().removeStickyEvent(event)

        // The map refresh runs on a background thread rather than the caller's thread.
        com.welvavex.common.Platform.instance.background {
            if (mapViewController?.mapManager is FxWebMapManager) {
                (mapViewController?.mapManager as FxWebMapManager).refreshMap()
            }
        }
    }

    @Subscribe(sticky = true)
    fun onGenerateGeodatabaseCompleteEvent(event: GenerateGeodatabaseCompleteEvent) {
        // Removed right away, so the status view updates once per completion event and not again
        // when a subscriber re-registers.
        EventBus.getDefault().removeStickyEvent(event)
        val currentClassifications = DomainItemClassification.get(State.instance.currentClassificationId)
        //If current classification is not Cityworks, no need to update local GDB status information view
        if (currentClassifications != null && currentClassifications.isCityworksClassification) {
            // With no GenerateGeodatabase instance, the view shows NotConfigured.
            val overAllGeodatabaseGenerationStatus = GenerateGeodatabase.instance?.overAllGeodatabaseGenerationStatus
                    ?: GeodatabaseGenerationStatus.NotConfigured
            updateGeodatabaseCacheGenerationStatusView(overAllGeodatabaseGenerationStatus)
        }
    }

    /**
     * Updates progress of local GDB generation.
     * @param cacheGenerationStatus status of GDB generation.
     */
    private fun updateGeodatabaseCacheGenerationStatusView(cacheGenerationStatus: GeodatabaseGenerationStatus) {
        var cacheStatusMessage = ""
        var cacheStatusIcon = ""
        when (cacheGenerationStatus) {
            GeodatabaseGenerationStatus.Generated -> {
                cacheStatusIcon = "cache_generation_complete"
                cacheStatusMessage = getText(R.string.offline_geodatabase_cache_generation_complete)
            }
            GeodatabaseGenerationStatus.InProgress -> {
                cacheStatusIcon = "cache_generation_in_progress"
                cacheStatusMessage = getText(R.string.offline_geodatabase_cache_generation_in_progress)
            }
            GeodatabaseGenerationStatus.NotConfigured -> {
                cacheStatusIcon = "cache_generation_not_configured"
                cacheStatusMessage = getText(R.string.offline_geodatabase_cache_not_configured)
            }
            GeodatabaseGenerationStatus.Failed -> {
                cacheStatusIcon = "cache_generation_failed"
                cacheStatusMessage = getText(R.string.offline_geodatabase_cache_generation_failed)
            }
        }
        // A status that none of the branches sets leaves both strings empty, and the view keeps
        // its previous icon and message.
        if (cacheStatusMessage.isNotEmpty() && cacheStatusIcon.isNotEmpty()) {
            // Image and label are changed on the JavaFX application thread.
            Platform.runLater {
                geoDatabaseGenerationStatusImage?.image = Image(cacheStatusIcon.imageUrl("General", "@1x"))
                geoDatabaseGenerationStatusLabel?.text = cacheStatusMessage
            }
        }
    }

    fun dismissSearchBar() {
        // The filter is cleared before the search bar is cancelled, so nothing that runs
        // afterwards sees the old query.
        filterText = ""
        searchBar.cancelSearch()
        isGlobalSearch = false
        restoreNavigationToolbarToDefault()
        dismissSecondaryTopBar()
        dismissSearchResults()
        showClassificationTabs()
        updateNavigationBarTitle(false)
    }

    private fun creatingFloatingActionButton(): RaisedButton {
        val raisedButton = RaisedButton().apply {
            StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
            // Insets are top, right, bottom, left: 20 px from the right edge and 30 px from the
            // bottom.
            StackPane.setMargin(this, Insets(0.0, 20.0, 30.0, 0.0))
            prefHeight = 48.0
            prefWidth = 48.0
            alignment = Pos.CENTER
            visibleProperty().bind(showFloatingActionButton)
            // Binding managed to visible means a hidden button also takes no layout space.
            managedProperty().bind(visibleProperty())
            // A corner radius of 24, half the 48 px size, makes the button round.
            background = Background(BackgroundFill(Paint.valueOf("1976d2"), CornerRadii(24.0), Insets.EMPTY))
            graphic = Icon(Icons.add, "24", Colors.white)
            setOnAction { onFloatingActionButtonClicked(it) }
        }
        return raisedButton
    }

    private fun createCityworksActivity(classification: DomainItemClassification, createDomainItem: (id: Long) -> Unit) {
        val templatePickerDialog = TemplatePickerDialog.instance
        val templatePicker = object : CityworksTemplatePicker(templatePickerDialog) {}
        templatePicker.showCityworksCreateActivityFlow(classification, createDomainItem)
    }

}
