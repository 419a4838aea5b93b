package com.welvavex.unity.ui.appscreen

import com.esri.arcgisruntime.tasks.geocode.GeocodeResult
import com.jfoenix.controls.JFXListView
import com.welvavex.common.FxMapGeometry
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.data.RelatedFeatureListItem
import com.welvavex.unity.data.ReplicaListItem
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.ui.bars.BreadcrumbBar
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.AddressItem
import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.unity.ui.mapresults.SectionHeaderItem
import com.welvavex.unity.ui.utils.FxRelatedFeatureSearchManager
import com.welvavex.unity.util.ReplicaItem
import com.welvavex.util.IndexedLinkedHashMap
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.scene.Node

open class BaseMapScreen : Screen(), IMapScreen {
    /**
     * Current [MapState] for the app.
     */
    private val mapState: MapState
    private var horizontalProgressbar: Node? = null //progress indicator on top
    private var lastUpdatedIndexForRelatedItems = 0
    private lateinit var deselectAll: () -> Unit
    private lateinit var mapResultsList: JFXListView<DataItem>
    private var searchResultLevels = arrayListOf<SearchResultLevel>()
    private lateinit var breadcrumbBar: BreadcrumbBar // bar that lists navigation to go deeper or back

    internal lateinit var filterText: String

    private fun queryRelatedFeatures(relatedFeaturesOfFeature: List<FeatureListItem>?) {
        if (!relatedFeaturesOfFeature.isNullOrEmpty()) {
            presentProgressBarOnTop(horizontalProgressbar)
            FxRelatedFeatureSearchManager.queryRelatedFeaturesForFeatures(relatedFeaturesOfFeature) { relatedFeatures, isFinalUpdate ->
                var listIndex = 0
                dataItemsObservableList?.forEachIndexed { index, dataItem ->
                    if (dataItem is CellItem) {
                        val listItem = dataItem.featureListItem
                        val hasRelatedFeatures = relatedFeatures.containsKey(listItem)
                        if (hasRelatedFeatures) {
                            // A key can be present with a null or empty list, which still marks
                            // the cell as having no related features.
                            dataItem.hasRelatedFeatures = relatedFeatures.isNotEmpty() && !relatedFeatures[listItem].isNullOrEmpty()
                            val relatedFeatureListItems: List<RelatedFeatureListItem> = relatedFeatures[listItem]?.map {
                                // A related feature without its own geometry falls back to the
                                // parent feature's geometry.
                                RelatedFeatureListItem(it, it.geometry ?: listItem?.geometry)
                            } ?: emptyList()
                            dataItem.relatedFeatures = relatedFeatureListItems
                        }
                    }
                    listIndex = index
                }

                // Between partial updates the visible list is refreshed only while the previous
                // callback's last index was 10 or less, i.e. lists of up to 11 items. The stored
                // index starts at 0, so the first partial update always refreshes. The final
                // update always refreshes.
                if (isFinalUpdate || lastUpdatedIndexForRelatedItems <= 10) {
                    // List refresh and progress-bar changes are posted to the JavaFX application
                    // thread.
                    Platform.runLater {
                        SharedScreen.getMapResultsList()?.refresh()

                        if (isFinalUpdate) {
                            refreshList()
                            dismissProgressBarOnTop()
                        }
                    }
                }
                // This keeps the last index of the whole list (size - 1), not the count of updated
                // cells.
                lastUpdatedIndexForRelatedItems = listIndex
            }
        }

    }

    private fun createSearchListCellItems(layerToFeatureListItems: IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>, replicaMap: Map<FeatureListItem, ReplicaItem>?): List<DataItem> {
        val set = layerToFeatureListItems.entries
        val results = arrayListOf<DataItem>()

        for (mapLayerFeatureItem in set) {
            val mapLayer = mapLayerFeatureItem.key!!
            val featureListItems = mapLayerFeatureItem.value
            val sectionHeaderMap = linkedMapOf<String, SectionHeaderItem>()
            for (featureListItem in featureListItems) {
                var isSelectable = MapManager.canAddToWorkOrder(featureListItem, mapState)
                var isSelected = false
                if (featureListItem.featureInfo != null && State.getInstance().searchType !== State.SearchType.ASSETS) {
                    isSelected = isSelectable && featureListItem.featureInfo.mapLayerSelection.isSearchSelected()
                }
                val sectionHeaderItem = SectionHeaderItem(mapLayer.label, featureListItems.size, true, isSelectable, isSelected)
                // The map is keyed by displayText, so features sharing a display text collapse to
                // one entry and the last one's selectable/selected flags win for all of them.
                sectionHeaderMap[featureListItem.displayText] = sectionHeaderItem
            }

            //Check if none of the feature items under the section header are selectable.
            val allFeatureItemsUnSelectable = doesAllItemsMatch(sectionHeaderMap, true, false)
            //Check if all the feature items under the section header are selected.
            var allFeatureItemsSelected = doesAllItemsMatch(sectionHeaderMap, false, true)

            // For a mixed section, only selectable features decide whether the header shows as
            // selected.
            if (!allFeatureItemsUnSelectable && !allFeatureItemsSelected) {
                val shItems = sectionHeaderMap.values
                val selectableFeatureItems = shItems.filter { it.isItemSelectable }
                allFeatureItemsSelected = selectableFeatureItems.all { it.isItemSelected }
            }

            //Now create the SectionHeaderItem
            val sectionHeaderItem = SectionHeaderItem(mapLayer.label, featureListItems.size, true, !allFeatureItemsUnSelectable, allFeatureItemsSelected)
            var cellIItems = arrayListOf<DataItem>()
            // Cells are sorted by display text, but the header count is the full feature count.
            for (featureListItem in featureListItems.sortedBy { it.displayText }) {
                //Check if it is a replica item
                val tFeatureListItem: FeatureListItem = if (replicaMap != null && replicaMap.isNotEmpty() && replicaMap.containsKey(featureListItem)) {
                    val replicaItem: ReplicaItem = replicaMap[featureListItem]!!
                    ReplicaListItem(replicaItem, featureListItem.geometry)
                } else {
                    featureListItem
                }
                val shItem = sectionHeaderMap[featureListItem.displayText]
                shItem?.let {
                    // The cell points at the per-feature header from sectionHeaderMap, not the
                    // section header added below.
                    val cellItem = CellItem(it, tFeatureListItem, it.isItemSelectable && it.isItemSelected)
                    cellIItems.add(cellItem)
                }
            }
            results.add(sectionHeaderItem)
            results.addAll(cellIItems)
        }
        return results
    }

    private fun updateSectionHeaderSelection(selectedSectionHeader: DataItem?, sectionHeaderItem: SectionHeaderItem) {
        selectedSectionHeader?.let {
            //Get All the CellItems Under this section header and check if all cell items selected.
            val selectedHeaderAndFeaturesList = arrayListOf<DataItem>()

            val dataItemsSectionHeaderIndex = dataItemsObservableList?.indexOf(it)
            if (dataItemsSectionHeaderIndex != null && dataItemsSectionHeaderIndex >= 0) {
                //Get CellItems Under This Sectionheader
                val selectedHeaderAndFeaturesIndex = (dataItemsSectionHeaderIndex + sectionHeaderItem.itemCount)
                // This assumes the section's cells directly follow the header and that itemCount
                // matches them. For example, a header at 5 with itemCount 3 reads indices 6, 7 and
                // 8.
                for (index in dataItemsSectionHeaderIndex + 1..selectedHeaderAndFeaturesIndex) {
                    selectedHeaderAndFeaturesList.add(dataItemsObservableList?.get(index)!!)
                }
                val selectedHeaderAndFeaturesItems = selectedHeaderAndFeaturesList.filter {
                    it is CellItem && it.sectionHeaderItem.isItemSelectable
                }

                //Check if all the feature items selected
                val allFeaturesSelected = selectedHeaderAndFeaturesItems.all { item ->
                    item is CellItem && item.isItemSelected!!
                }
                val sectionHeaderItemFromList = dataItemsObservableList?.get(dataItemsSectionHeaderIndex)
                sectionHeaderItemFromList?.isItemSelected = allFeaturesSelected
            }
        }
    }

    /**
     * Adds 1 + itemCount for every header before the given one. For example, index 0 with earlier
     * headers of 2 and 3 items gives 7. If the header is not in the list, the whole list length is
     * added.
     */
    private fun getSectionHeaderIndex(sectionHeaderItem: SectionHeaderItem, index: Int): Int {
        var hindex = index
        val mapResultsList = SharedScreen.getMapResultsList()!!
        for (dItem in mapResultsList.items) {
            if (dItem is SectionHeaderItem) {
                if (dItem == sectionHeaderItem) {
                    break
                }
                hindex++
                hindex += dItem.itemCount
            }
        }
        return hindex
    }

    /**
     * Returns true if matched else false
     */
    private fun doesAllItemsMatch(sectionHeaderMap: HashMap<String, SectionHeaderItem>, matchAgainstSelectable: Boolean, matchFor: Boolean): Boolean {
        val shItems = sectionHeaderMap.values
        if (matchAgainstSelectable) {
            return shItems.all { sh ->
                sh.isItemSelectable == matchFor
            }
        } else {
            return shItems.all { sh ->
                sh.isItemSelected == matchFor
            }
        }
    }

    internal fun showAddressSearchResults() {
        var isDisplaySearchResults = false
        // A missing or empty result for the current filter text shows the no-location status
        // instead.
        if (State.getInstance().locationSearchResults.get(filterText) != null) {
            if (State.getInstance().locationSearchResults.get(filterText)?.isEmpty() != true) {
                isDisplaySearchResults = true
            }
        }
        if (isDisplaySearchResults) {
            val sectionHeaderItem = SectionHeaderItem(getText(R.string.search_type_address), State.getInstance().locationSearchResults.get(filterText)!!.size, true, false, false)
            val dataItems = arrayListOf<DataItem>()
            dataItems.add(sectionHeaderItem)
            val addressItems = State.getInstance().locationSearchResults.get(filterText)!!.map { result ->
                val geocodeResult = result as GeocodeResult
                var addressText = geocodeResult.label
                // The attribute "LongLabel" replaces the plain label when it is present.
                if ((geocodeResult.attributes != null) && (geocodeResult.attributes["LongLabel"] != null)) {
                    addressText = geocodeResult.attributes["LongLabel"] as String
                }
                val geometry = geocodeResult.displayLocation
                // The cast makes the map yield DataItems, so the list can take them through
                // addAll.
                AddressItem(sectionHeaderItem, addressText, FxMapGeometry(geometry)) as DataItem
            }
            dataItems.addAll(addressItems)
            val searchResultDataItems = FXCollections.observableArrayList<DataItem>(dataItems)
            dataItemsObservableList = searchResultDataItems
            // The lambda reads dataItemsObservableList when it is called, not when it is created.
            deselectAll = { dataItemsObservableList?.forEach { it.isItemSelected = false } }
            // New address results start a fresh navigation, so earlier levels and breadcrumbs are
            // dropped before the root level is pushed.
            searchResultLevels.clear()
            breadcrumbBar.setItems(emptyList())
            Platform.runLater {
                // set visibility of stuff
                SharedScreen.getMapResultsSearchInProgress()?.let { it.isManaged = false }
                borderPane?.let {
                    it.left = SharedScreen.getMapResultsNode() as Node  }
                pushSearchResultLevel("Root", dataItemsObservableList!!)
            }
        } else {
            Platform.runLater {
                borderPane?.let { it.left = makeStatusLabel(getText(R.string.er_no_location_title)) }
                SharedScreen.getMapResultsSearchInProgress()?.let { it.isManaged = true }
            }
        }

    }
}
