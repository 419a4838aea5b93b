package com.welvavex.unity.ui.appscreen

import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.ReplicaListItem
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.bars.BreadcrumbBar
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.unity.ui.mapresults.DataItemCell
import com.welvavex.unity.ui.mapresults.FeatureListItemNode
import com.welvavex.unity.ui.mapresults.SectionHeaderItem
import com.welvavex.unity.util.Replica
import com.welvavex.unity.util.ReplicaItem
import com.welvavex.util.IndexedLinkedHashMap
import javafx.collections.FXCollections
import javafx.scene.layout.BorderPane
import org.greenrobot.eventbus.Subscribe

open class BaseMapScreen : Screen(), IMapScreen {

    companion object

    private val formManager: FxFormManager? = null

    private var lastUpdatedIndexForRelatedItems = 0
    /**
     * Readable from outside, but only this class changes it.
     */
    var selectedItemsCount = 0
        private set
    private var isGlobalSearch = false

    /**
     * Runs before lower-priority subscribers to the same event, and pushes a map screen only for
     * isolate-network states while a form manager is present.
     */
    @Subscribe(priority = 100) // Higher Priority, handle particular cases first
    fun onShowMapFeatureEvent(event: ShowMapFeatureEvent) {
        if (event.mapState.isIsolateNetwork && formManager != null) {
            Navigator.push(ShowMapScreen())
        }
    }

    override fun showSearchResults(layerToFeatureListItems: IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>) {

        headerDetailsPane?.isVisible = false
        isGlobalSearch = false
        dismissSecondaryTopBar()
        restoreNavigationToolbarToDefault()

        val map = Replica.findReplicaItemsWithChildren(layerToFeatureListItems.values.flatten())

        _showSearchResults(layerToFeatureListItems, map)

        // No custom behaviors at this point
        hideClassificationTabs()

        // Reset before the related-feature query, so updates start from the first result.
        lastUpdatedIndexForRelatedItems = 0
        if (CommonUtil.isCityworksWorkActivity()) {
            (Platform.getInstance() as FxPlatform).background {
                queryRelatedFeatures(layerToFeatureListItems.values.flatMap { it })
            }
        }
    }

    private var deselectAll: () -> Unit = {}
    private lateinit var searchResultLevels: ArrayList<SearchResultLevel>
    private var headerDetailsPane: BorderPane? = null
    private lateinit var breadcrumbBar: BreadcrumbBar

    private val replicaItemMapLayerPlaceholder: MapLayer = MapLayer().apply {
        label = getText(R.string.search_result_replica_section_title)
    }

    private fun _showSearchResults(layerToFeatureListItems: IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>,
                                   map: Map<FeatureListItem, ReplicaItem>?,
                                   showSearchInProgress: String? = null) {
        val rootDataItems = createSearchListCellItems(layerToFeatureListItems, map)
        // The handlers below read this property when they run, so they always act on the list
        // built by the latest call.
        dataItemsObservableList = FXCollections.observableArrayList(rootDataItems)

        deselectAll = {
            dataItemsObservableList?.forEach { it.isItemSelected = false }
            refreshList()
        }

        DataItemCell.setOnToggleOpened { dataItem ->
            dataItem.isOpened = !dataItem.isOpened

            // Find the index of this datum in the list ModelList\data so hidden items can be hidden/shown too
            var headerItemIndex = 0
            headerItemIndex = getSectionHeaderIndex(dataItem, headerItemIndex)

            // Set all child section items in this category the same opened state
            for (i in headerItemIndex + 1..headerItemIndex + dataItem.itemCount) {
                val dataItemPlus = dataItemsObservableList?.get(i)
                if (dataItemPlus is CellItem) {
                    val sectionHeaderItem = dataItemPlus.sectionHeaderItem
                    // The opened state is copied onto each child's section header, not onto the
                    // child cell itself.
                    sectionHeaderItem?.isOpened = dataItem.isOpened
                }
            }

            refreshList()
        }

        DataItemCell.setOnToggleSelected { dataItem ->
            dataItem.isItemSelected = !dataItem.isItemSelected

            // Find the index of this datum in the list ModelList\data so hidden items can be hidden/shown too
            var headerItemIndex = 0
            headerItemIndex = getSectionHeaderIndex(dataItem, headerItemIndex)

            // Set all child section items in this category the same selected state
            for (i in headerItemIndex + 1..headerItemIndex + dataItem.itemCount) {
                val dataItemPlus = dataItemsObservableList?.get(i)
                if (dataItemPlus is CellItem) {
                    dataItemPlus.isItemSelected = dataItem.isItemSelected
                }
            }

            refreshList()
        }

        FeatureListItemNode.setOnUpdateSelected { cellItem ->
            // iterate through all items
            // when item matches selected cellItem's section header, sync it's selection
            var selectedSectionHeader: DataItem? = null
            var sectionHeaderTitle = ""
            val siblings = dataItemsObservableList?.filter { dataItem ->
                if(dataItem is SectionHeaderItem) {
                    sectionHeaderTitle = cellItem.title
                }
                else if(dataItem is CellItem) {
                    if(sectionHeaderTitle == cellItem.title){
                        selectedSectionHeader = dataItemsObservableList?.firstOrNull { dataItem ->
                            dataItem is SectionHeaderItem && dataItem.title == cellItem.title
                        }
                        selectedSectionHeader?.isItemSelected = cellItem.isItemSelected
                    }
                }
                // Only cells whose section header is this cellItem count as siblings.
                dataItem is CellItem && dataItem.sectionHeaderItem == cellItem
            }!!

            val siblingsCount = siblings.size
            val selectedCount = siblings.count { cellItem -> cellItem.isItemSelected }

            // The header is selected only when every sibling is selected. With no siblings, 0 ==
            // 0, so it becomes selected.
            cellItem.isItemSelected = selectedCount == siblingsCount
            updateSectionHeaderSelection(selectedSectionHeader, cellItem)

            refreshList()
        }

        FeatureListItemNode.setOnOpenReplicaItem { cellItem ->
            val replicaListItem = cellItem.featureListItem as ReplicaListItem
            val replicaItem = replicaListItem.replicaItem
            val replicaChildren = replicaListItem.replicaItem.findChildren()
            // Null children are dropped, and each new cell keeps the parent's section header.
            val children = replicaChildren.values.filterNotNull().map { child -> CellItem(cellItem.sectionHeaderItem, ReplicaListItem(child, replicaListItem.geometry), false) }
            // A missing displayText2 becomes the literal title "null".
            pushSearchResultLevel(replicaItem.displayText2 ?: "null",
                    FXCollections.observableList(children))
        }

        FeatureListItemNode.setOnOpenRelatedItem { cellItem ->
            val relatedFeaturesOfFeature = cellItem.relatedFeatures ?: emptyList()
            // This local placeholder shadows the property of the same name for the grouping below.
            val replicaItemMapLayerPlaceholder = MapLayer()
            replicaItemMapLayerPlaceholder.label = getText(R.string.search_result_replica_section_title)
            val mapToItems = MapManager.groupByLayer(relatedFeaturesOfFeature, replicaItemMapLayerPlaceholder)
            val children = createSearchListCellItems(mapToItems, null)
            pushSearchResultLevel(cellItem.featureListItem?.displayText ?: "null", FXCollections.observableList(children))
            // Reset before the background query, so related-feature updates for the new level
            // start from the first entry.
            lastUpdatedIndexForRelatedItems = 0

            (Platform.getInstance() as FxPlatform).background {
                queryRelatedFeatures(relatedFeaturesOfFeature)
            }
        }

        deselectAll = {
            dataItemsObservableList?.forEach { it.isItemSelected = false }
            refreshList()
        }

        // Old levels and breadcrumbs are cleared first, so each new result set starts with "Root"
        // as its only level.
        searchResultLevels.clear()
        breadcrumbBar.setItems(emptyList())

        // The progress label is managed only when a message is given. Otherwise it takes no layout
        // space.
        if (showSearchInProgress != null) {
            SharedScreen.mapResultsSearchInProgress?.text = showSearchInProgress
            SharedScreen.mapResultsSearchInProgress?.isManaged = true
        }
        else SharedScreen.mapResultsSearchInProgress?.isManaged = false

        borderPane?.left = SharedScreen.mapResultsNode
        headerDetailsPane?.isVisible = false    // Hide the details pane for now

        pushSearchResultLevel("Root", dataItemsObservableList!!)
    }

}
