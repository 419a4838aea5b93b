package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawer
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getNavToolBarBackgroundColor
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.ui.bars.BreadcrumbBar
import com.welvavex.unity.ui.bars.SearchBar
import com.welvavex.unity.ui.domainitems.DomainItemPage
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.AddressItem
import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.unity.ui.utils.FxRelatedFeatureSearchManager
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class BaseMapScreen : Screen(), IMapScreen {
    private val fullscreen: Boolean

    private val mapState: MapState

    private lateinit var searchBar: SearchBar
    private var breadcrumbBar: BreadcrumbBar

    private var domainItemsPage: DomainItemPage? = null

    protected lateinit var defaultPrimaryTopBar: Node

    private var headerDetailsPane: BorderPane? = null

    companion object

    /**
     * Represents a current level search result
     */
    class SearchResultLevel(val title: String, val dataItems: List<DataItem>)

    private var searchResultLevels = arrayListOf<SearchResultLevel>()

    private var isGlobalSearch = false

    private val selectionDrawer: JFXDrawer

    private var totalItemCount = 0

     fun dismissSearchResults() {
        headerDetailsPane?.isVisible = true
        drawerStack.toggle(selectionDrawer, false)
        presentPrimaryTopBar(defaultPrimaryTopBar)
        searchResultLevels.clear()
        breadcrumbBar.setItems(emptyList())
        // In fullscreen the left pane stays empty instead of showing the domain page.
        borderPane?.left = if (fullscreen) null else domainItemsPage?.root

        //Reset selected search type
        State.getInstance().setSearchType(null)

        //Reset highlight's on dismiss of search results.
        SharedScreen.getMapViewController()?.onClear()
        SharedScreen.getMapViewController()?.drawingLayer?.graphics?.clear()
    }

    private fun restoreNavigationToolbarToDefault()
    {
        if (defaultPrimaryTopBar is BorderPane)
        {
            val toolbarColor = getNavToolBarBackgroundColor()
            // Assumes the left, center and right of the top bar are HBoxes. Any other node type
            // throws ClassCastException.
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).left as HBox,toolbarColor)
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).center as HBox,toolbarColor)
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).right as HBox, toolbarColor)

            for (nodes in ((defaultPrimaryTopBar as BorderPane).left as HBox).children)
            {
                if(nodes is RaisedButton)
                {
                     if (nodes.id == "menuButton") {
                        // The menu button comes back only when the search type bar is visible and
                        // a domain page exists.
                        if (searchBar.searchTypeBar.isVisible && domainItemsPage != null) {
                            nodes.isVisible = true
                        }
                    }
                    else if (nodes.id == "backButton") {
                        if (searchBar.searchTypeBar.isVisible && domainItemsPage != null) {
                            nodes.isVisible = false
                        }
                         // removeAll strips every copy of the class, since the search look adds
                         // one on each switch.
                         with(nodes.styleClass) {
                             removeAll("search-back-button")
                         }
                    }
                }
            }
        }
        defaultPrimaryTopBar.lookup("#search")?.isVisible = true
    }

    /**
     * Switches the toolbar of the search screen to the search look
     */
    private fun updateNavigationToolbarToSearch()
    {
        if (defaultPrimaryTopBar is BorderPane)
        {
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).left as HBox,com.welvavex.unity.ui.bars.SearchBar.BACKGROUND_COLOUR)
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).center as HBox,com.welvavex.unity.ui.bars.SearchBar.BACKGROUND_COLOUR)
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).right as HBox, com.welvavex.unity.ui.bars.SearchBar.BACKGROUND_COLOUR)

            for (nodes in ((defaultPrimaryTopBar as BorderPane).left as HBox).children)
            {
                if(nodes is RaisedButton)
                {
                    if (nodes.id == "menuButton") {
                           nodes.isVisible = false
                    }
                    else if (nodes.id == "backButton") {
                            nodes.isVisible = true
                            nodes.styleClass.add("search-back-button")
                    }
                }
            }
        }
        defaultPrimaryTopBar.lookup("#search")?.isVisible = false
        hideClassificationTabs()
    }

    private fun pushSearchResultLevel(title: String, dataItems: ObservableList<DataItem>) {
        dataItemsObservableList = dataItems
        // Only cell and address items count toward the total. Other DataItem kinds are excluded.
        totalItemCount = dataItemsObservableList?.filter { dataItem -> ((dataItem is CellItem) || (dataItem is AddressItem)) }?.size ?: 0

        // When adding assets, every item on a newly pushed level starts unselected.
        if(mapState.isAddAssets) for(dataItem in dataItems) dataItem.isItemSelected = false

        searchResultLevels.add(SearchResultLevel(title, dataItems))
        // A single level shows no breadcrumbs. The bar appears from the second level on.
        if (searchResultLevels.size > 1) {
            breadcrumbBar.setItems(searchResultLevels.map { it.title })
            presentSecondaryTopBar(breadcrumbBar.root)
        }
        refreshList()
    }

    private fun popSearchResultLevel() {
        // Passing count - 2 keeps all but the top level.
        popToSearchResultLevel(searchResultLevels.count() - 2)
    }

    internal fun popToSearchResultLevel(index: Int) {
        if (searchResultLevels.count() > 0) {
            // Keeps levels 0..index, so index must be below the level count. With 4 levels and
            // index 1, countToDrop is 2 and levels 0 and 1 remain. An index of -1 drops every
            // level, and last() then throws on the empty list.
            val countToDrop = searchResultLevels.count() - (index + 1)
            // dropLast returns a new list, so searchResultLevels is replaced rather than trimmed
            // in place.
            searchResultLevels = arrayListOf<SearchResultLevel>().apply {
                addAll(searchResultLevels.dropLast(countToDrop))
            }
            dataItemsObservableList = searchResultLevels.last().dataItems.toObservableList()
            totalItemCount = dataItemsObservableList?.filterIsInstance<CellItem>()?.size ?: 0

            // Runs after the levels are trimmed, because it decides on the toolbar from the
            // remaining size.
            updateAfterSearchResultLevelPop() // may have popped last crumb

            // The related-feature query runs on the IO dispatcher, off the JavaFX thread.
            CoroutineScope(Dispatchers.IO).launch {
                // Skipped while another related-feature search is running, so only one query is in
                // flight.
                if (CommonUtil.isCityworksWorkActivity() && !FxRelatedFeatureSearchManager.isSearchInProgress()
                ) {
                    //Query related features of the cell items that have none loaded yet
                    val notDownloadedItems: List<FeatureListItem> = dataItemsObservableList?.filterIsInstance<CellItem>()
                        ?.filter { it.getRelatedFeatures() == null }
                        ?.mapNotNull { it.featureListItem }
                        ?: emptyList()
                    LogUtils.i("RelatedFeatureSearch Task resuming with notDownloadedItems " + notDownloadedItems.size)
                    queryRelatedFeatures(notDownloadedItems)
                }
            }
        }
    }

    private fun updateAfterSearchResultLevelPop() {
        // At the root level there are no crumbs, so the secondary bar goes away. A global search
        // then puts the search bar and search toolbar look back.
        if(searchResultLevels.size <= 1) {
            breadcrumbBar.setItems(emptyList())
            dismissSecondaryTopBar()
            //Restore toolbar
            restoreNavigationToolbarToDefault()
            if(isGlobalSearch) {
                presentSecondaryTopBar(searchBar.root)
                updateNavigationToolbarToSearch()
            }
        }
        // Guards the empty case when no level is left.
        if (searchResultLevels.size > 0)
            breadcrumbBar.setItems(searchResultLevels.map { it.title })
        refreshList()
    }

}

/**
 * Copies the list, so later changes to the source are not reflected.
 */
fun <T> List<T>.toObservableList(): ObservableList<T> =FXCollections.observableArrayList(this)
