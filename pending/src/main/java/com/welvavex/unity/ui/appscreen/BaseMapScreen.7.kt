package com.welvavex.unity.ui.appscreen

import com.google.common.collect.LinkedListMultimap
import com.jfoenix.controls.JFXListView
import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.map.MapQueryTaskResult
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.bars.StatusBar
import com.welvavex.unity.ui.domainitems.CityworksQueriesDownloadStatus
import com.welvavex.unity.ui.domainitems.DomainItemPage
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.ios.QueryDownloadCompleteEvent
import com.welvavex.unity.ui.map.FxMapAssetSearchAsyncTask
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.AddressItem
import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.unity.ui.mapresults.SectionHeaderItem
import com.welvavex.unity.ui.utils.CityworksSnackBar
import com.welvavex.unity.util.AssetSearchManager
import com.welvavex.unity.util.Pair
import com.welvavex.unity.util.Replica
import com.welvavex.unity.util.ReplicaSearchManager
import com.welvavex.unity.ws.SyncProgressEvent
import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.collections.ObservableMap
import javafx.scene.Node
import javafx.scene.layout.BorderPane
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Map screen that owns the top bar stack, the map results list, per-item bulk actions and
 * asset/replica search display.
 */
open class BaseMapScreen :

    Screen(), IMapScreen {

    private val fullscreen = false
    private var formManager: FxFormManager? = null
    private var primaryTopBar: Node? = null
    internal var secondaryTopBar: Node? = null
    private var classificationTabsBar: Node? = null
    private var horizontalProgressbar: Node? = null
    private lateinit var mapState: MapState
    private var domainItemsPage: DomainItemPage? = null
    private var statusBar: StatusBar? = null
    private var subscribed = false
    private var assetSearchAsyncTask: FxMapAssetSearchAsyncTask? = null
    private var visibleDataItems: List<DataItem>? = null
    private lateinit var classificationTabs: FxClassificationTabs
    private lateinit var tabDisplayItemList: ObservableList<FxTabDisplayItem>
    private lateinit var mapResultsList: JFXListView<DataItem>
    private lateinit var searchResultLevels: ArrayList<SearchResultLevel>
    private var isGlobalSearch = false
    internal lateinit var filterText: String
    private lateinit var bulkActions: ObservableMap<Long, List<ActionData>>
    private var headerDetailsPane: BorderPane? = null
    private lateinit var domainItemListManager: DomainItemListManager


    override fun onPause(centerOnly: Boolean) {
        super.onPause()

        val mv = SharedScreen.getMapViewController()
        mv?.setMapScreen(null)
        // Exceptions are logged and swallowed so the disappear calls and state capture below still
        // run.
        try {
            mapContainerPage.onPause()
        } catch (e: java.lang.Exception) {
            LogUtils.e("mapContainerPage.onPause() threw the exception!", e)
        }

        SharedScreen.getMapViewController()!!.viewWillDisappear(true)
        SharedScreen.getMapViewController()!!.viewDidDisappear(true)

        // With centerOnly the domain items page is left running.
        if (!centerOnly) {
            domainItemsPage?.onPause()
        }

        // Read after the disappear calls so mapState gets the map manager's state at pause time.
        mapState.apply(SharedScreen.getMapViewController()?.mapManager?.mapState)
    }


    override fun onDestroy() {
        SharedScreen.getMapViewController()?.onClear()
        SharedScreen.getMapViewController()!!.onDestroy()


        statusBar?.onDestroy()

        super.onDestroy()
    }

    /**
     * The flag keeps registration to once; EventBus throws if the same subscriber is registered
     * twice.
     */
    fun registerEventBus() {
        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true
        }

        // this ensures that any forms on the main map are also started
        formManager?.onResume(this)
    }

    fun unregisterEventBus() {
        if (subscribed) {
            EventBus.getDefault().unregister(this)
            subscribed = false
        }
        // this ensures that any forms on the main map are also stopped
        formManager?.onPause()
    }

    @Subscribe
    fun onSyncProgressEvent(syncProgress: SyncProgressEvent) {
        // Events without a result leave the status bar and sync action unchanged.
        syncProgress.result?.let {
            statusBar?.updateSyncStatus()
            updateTriggerSyncActionState()
        }

    }

    /**
     * Both bars are removed and re-added so the primary always comes before the secondary in the
     * container. Removing a null node is a no-op.
     */
    protected fun presentPrimaryTopBar(bar: Node) {
        // remove overlay top bar
        topBarContainer.children.remove(primaryTopBar)

        topBarContainer.children.remove(secondaryTopBar)

        primaryTopBar = bar

        topBarContainer.children.add(primaryTopBar)

        secondaryTopBar?.let { topBarContainer.children.add(it) }

        if (!fullscreen) {

            // Tabs are rebuilt only when no search result levels are showing.
            if (searchResultLevels.isEmpty()) {
                showClassificationTabs()
            }

            presentClassificationTabs(classificationTabs.getRoot())

        }
    }

    private fun presentClassificationTabs(tabPane: Node?) {
        // tabs are only shown when there is more than one to choose from
        if (tabDisplayItemList.isNotEmpty() && tabDisplayItemList.size > 1) {
            topBarContainer.children.remove(classificationTabsBar)
            classificationTabsBar = tabPane
            topBarContainer.children.add(classificationTabsBar)
        }
    }

    private fun presentSecondaryTopBar(bar: Node?) {
        topBarContainer.children.remove(secondaryTopBar)
        secondaryTopBar = bar

        // add second top bar
        topBarContainer.children.add(secondaryTopBar)
    }

    internal fun dismissSecondaryTopBar() {
        topBarContainer.children.remove(secondaryTopBar)
        secondaryTopBar = null
    }

    /**
     * Removing first prevents a duplicate child error, and the re-add always makes the bar the
     * last child.
     */
    private fun presentProgressBarOnTop(progressBar: Node?) {
        Platform.runLater {
            if (progressBar != null) {
                topBarContainer.children.remove(progressBar)
                topBarContainer.children.add(topBarContainer.children.size, progressBar)
            }
        }
    }

    private fun dismissProgressBarOnTop() {
        topBarContainer.children.remove(horizontalProgressbar)
    }

    /**
     * Visible rows are headers, addresses and cells whose section is open. The selected count uses
     * the full list, so a selected cell in a closed section still counts. Example: 3 selected
     * cells, 1 of them in a closed section, shows a count of 3 while only 2 are visible.
     */
    internal fun refreshList() {
        when (dataItemsObservableList) {
            null -> {
                visibleDataItems = null
                SharedScreen.getMapResultsList()?.items?.clear()
                setSelectedItemsCount(0)
            }
            else -> {
                visibleDataItems = dataItemsObservableList?.filter { it is SectionHeaderItem || (it is CellItem && it.getSectionHeaderItem().isOpened) || it is AddressItem }
                SharedScreen.getMapResultsList()?.items?.setAll(visibleDataItems)

                /*
                 * 	Find count of selected items.  Need to filter on:
                 * 		- item is a CellItem and
                 * 		- it's parent sectionitem is selectable
                 * 		- it's selected
                 */

                val selectedItemsCount = dataItemsObservableList?.filter { it is CellItem && it.getSectionHeaderItem().isItemSelectable && it.isItemSelected }?.size ?: 0
                setSelectedItemsCount(selectedItemsCount)
            }
        }
    }

    private fun addDomainItemActions(domainItem: DomainItem) {

        // this is all that is needed since it potentially updates existing entry(if any)
        // or creates a new entry
        val actions = loadActions(domainItem)
        // put replaces any existing list for this id.
        bulkActions.put(
            domainItem.getId(),
            actions
        )

    }

    /**
     * Removing an id that has no entry changes nothing.
     */
    private fun removeDomainItemActions(domainItem: DomainItem) {
        // this is all that is needed
        bulkActions.remove(domainItem.getId())
    }

    @Subscribe
    open fun onConfirm(confirmEvent: DialogConfirmEvent<*>) {
        // cancelEventDelivery stops lower-priority subscribers from also handling this dialog.
        // EventBus allows it only from a POSTING-mode handler, which is the @Subscribe default.
        when (confirmEvent.tag) {
            "CONFIRM_DISCARD_INVALID_FEATURES" -> {
                EventBus.getDefault().cancelEventDelivery(confirmEvent)
                // Unchecked cast; an arg of another type fails with ClassCastException here.
                val t = confirmEvent.arg as Pair<Long, LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem>>
                com.welvavex.common.Platform.getInstance().background {
                    SharedScreen.getMapViewController()?.mapManager?.postFilterChildDomainItemTypes(t.a.toLong(), t.b)
                }
            }
        }

    }

    @Subscribe
    fun onQueryDownloadCompleteEvent(event: QueryDownloadCompleteEvent) {
        com.welvavex.common.Platform.getInstance().foreground {
            var In = DomainItemPage.setQueriesDisplayItems().firstOrNull { it.queryId == event.queryId }
            if (In != null) {
                LogUtils.i("query download complete " + In.queryId)
                In.setDownloadStatus(CityworksQueriesDownloadStatus.Downloaded)
                // A query with no count entry shows 0.
                In.setCount(DomainItemPage.queryCountMap[In.queryId] ?: 0)
                val queryId = event.queryId
                val selectedQueryId = DomainItemListManager.getSelectedQueryId()
                // Only the currently selected query reloads work orders and shows the snackbar.
                if (selectedQueryId != null && queryId == selectedQueryId) {
                    domainItemsPage?.setManageQueryButtonState(In)
                    domainItemListManager.loadWorkOrders(null)
                    borderPane?.let { CityworksSnackBar.show(it, getText(R.string.work_activity_downloaded_successfully), 1) }
                }

            }
        }
    }


    private fun loadActions(domainItem: DomainItem): List<ActionData> {

        val workOrderTypeId = domainItem.getWorkOrderTypeId()
        val workOrderStatusId = domainItem.getWorkOrderStatusId()

        val actionData = ConfigData.getActionsByWorkOrderTypeIdAndWorkOrderStatusId(workOrderTypeId, workOrderStatusId)

        // The results are copied into a new list, so filtering here never changes the list
        // ConfigData returned.
        val userActions = ArrayList<ActionData>()
        userActions.addAll(actionData)

        userActions.removeAll { LoadActionsFilter.contains(it.type) }

        return userActions
    }

    private fun searchForGISAssets() {
        // Called before the new task is created so only one asset search is outstanding from this
        // screen.
        cancelPreviousSearchTasks()

        assetSearchAsyncTask = FxMapAssetSearchAsyncTask(false, null, State.getInstance().currentModuleId, filterText)
        AssetSearchManager.getInstance().queueSearch(assetSearchAsyncTask!!, ::onMapAssetSearchResults)
    }

    /**
     * Results are dropped if the search type is no longer ASSETS when they arrive. Display runs in
     * three passes: asset results, then asset plus replica results, then the same with replica
     * children filled in. The status text goes from in-progress to null on the last pass.
     */
    private fun onMapAssetSearchResults(mapQueryTaskResult: MapQueryTaskResult) {
        if (State.getInstance().getSearchType() == State.SearchType.ASSETS) {

            val assetItems = ArrayList(mapQueryTaskResult.featureListItems.values)
            // A second copy is taken so that assetItems stays as the ungrouped base for merging
            // with replica results.
            val level1Map = groupByLayer(ArrayList(mapQueryTaskResult.featureListItems.values))

            Platform.runLater {


                headerDetailsPane?.setVisible(false)
                isGlobalSearch = false

                // clear the top bar for the map
                dismissSecondaryTopBar()
                restoreNavigationToolbarToDefault()


                // This first pass runs the replica child lookup on the FX thread; the later pass
                // runs it on a background thread.
                val replicaMap = Replica.findReplicaItemsWithChildren(level1Map.values.flatten())
                _showSearchResults(level1Map, replicaMap, text(R.string.replica_search_in_progress, filterText))

            }

            // A null replica result leaves only the asset items in the merged list.
            ReplicaSearchManager.getInstance().queueSearch(filterText) { it ->

                val flattenedReplicaResults = ArrayList(assetItems)

                // merge the asset search results with the replica search results
                it?.let { replicaResults -> flattenedReplicaResults.addAll(replicaResults) }

                val map = groupByLayer(flattenedReplicaResults)

                Platform.runLater {
                    LogUtils.d("Showing replica search results for filter: $filterText")
                    _showSearchResults(map, null, getText(R.string.replica_search_for_related_items_in_progress))
                    LogUtils.d("Showing replica search results for filter returned: $filterText")


                    // update the view asap, but do the next lookup on a bg thread
                    (com.welvavex.common.Platform.getInstance() as FxPlatform).background {

                        LogUtils.d("About to find replica children: " + filterText)

                        val replicaMap = Replica.findReplicaItemsWithChildren(map.values.flatten())
                        LogUtils.d("Found replica children: " + filterText)

                        Platform.runLater {
                            _showSearchResults(map, replicaMap, null)
                        }
                    }


                }
            }
        }
    }
}
