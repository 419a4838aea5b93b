package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawer
import com.jfoenix.controls.JFXListView
import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.UpdateTitleEvent
import com.welvavex.unity.ui.bars.BulkActionBar
import com.welvavex.unity.ui.domainitems.DomainItemDisplayItem
import com.welvavex.unity.ui.domainitems.DomainItemPage
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.unity.ui.uinavigation.TitleType
import com.welvavex.util.arcgis.GenerateGeodatabase
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.MapChangeListener
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import org.greenrobot.eventbus.EventBus

open class BaseMapScreen(
    private val fullscreen: Boolean = false,
    private val formManager: FxFormManager? = null
) : Screen(), IMapScreen {

    protected lateinit var navigationToolbar: NavigationToolbar
    private val drawerClassificationList = JFXListView<MenuDrawerItem>()
    private val menuDrawerItems: List<MenuDrawerItem> = mutableListOf()
    private val mapState = MapState()

    private var domainItemsPage: DomainItemPage? = null
    private var bulkActionBar = BulkActionBar()
    private val bulkActionDrawer = JFXDrawer()

    private var mapResultsList = JFXListView<DataItem>()
    private var mapResultsNode = BorderPane()

    private var firstLoad = true

    //Bulk Action - start
    private val bulkActions = FXCollections.observableHashMap<Long, List<ActionData>>()
    private val availableBulkActions: MutableList<ActionData> = mutableListOf() // List of actions after intersecting
    //Bulk Action - end
    private var headerDetailsPane: BorderPane? = null
    private var headerCollapseCallBack: (()->Unit)? = null

    private val domainItemListManager = object : DomainItemListManager() {}

    override fun onCreate() {
        super.onCreate()
        if (!fullscreen) {
            // Create domainItemsPage and add it to the left pane of the borderpane.
            domainItemsPage = DomainItemPage(
                ::domainItemSelectionCallback,
                { it, pri ->
                    toggleFloatingActionButtonVisibility()
                    val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)
                    if (classification != null && classification.isCityworksClassification) {
                        // Cityworks classifications always show zero counts on the toolbar.
                        navigationToolbar.setNonPriorityCount(0)
                        navigationToolbar.setPriorityCount(0)
                    } else {
                        // The callback passes the total and the priority count. For example, 10
                        // items with 3 priority show 3 priority and 7 non-priority.
                        navigationToolbar.setNonPriorityCount(it - pri)
                        navigationToolbar.setPriorityCount(pri)
                    }
                    // Classification counts are computed off the UI thread. The drawer list and
                    // tabs are then refreshed on the foreground thread.
                    com.welvavex.common.Platform.getInstance().background {
                        MenuDrawerItemCell.classificationCounts = DomainItemListManager.getClassificationCounts()
                        (FxPlatform.getInstance() as FxPlatform).foreground(true) {
                            drawerClassificationList.items.setAll(menuDrawerItems)
                            drawerClassificationList.refresh()
                            loadTabDisplayItems(true)
                            classificationTabs.refreshTabSelection()
                            if (classification != null && classification.isCityworksClassification)
                                EventBus.getDefault().postSticky(UpdateTabColorEvent(State.getInstance().currentClassificationId))
                            // Classification tabs are shown only when no search result levels are
                            // open.
                            if (searchResultLevels.isEmpty())
                                showClassificationTabs()
                        }
                    }
                },
                { domainItemListManager.loadWorkOrders(null) },
                { DomainItemListManager.selectedQueryId = it.queryId
                    domainItemListManager.downloadWorkActivitiesForQuery(it.queryId)
                }
            )

            (domainItemsPage?.root as StackPane).children?.add(creatingFloatingActionButton())
            bindWidths(domainItemsPage?.root!! as Region, Navigator.stage.widthProperty(), 0.33, 380.0)

            borderPane?.left = domainItemsPage?.root // Set the left pane of this screen

            Platform.runLater {
                GenerateGeodatabase.getInstance()?.showCacheGenerationStartedPrompt()
            }

            if (CommonUtil.isCityworksWorkActivity()) {
                // Without a GenerateGeodatabase instance, the status view reports NotConfigured.
                val overAllGeodatabaseGenerationStatus: GeodatabaseGenerationStatus = GenerateGeodatabase.getInstance()?.overAllGeodatabaseGenerationStatus ?: GeodatabaseGenerationStatus.NotConfigured
                updateGeodatabaseCacheGenerationStatusView(overAllGeodatabaseGenerationStatus)
            }
        }

        val mapContainerPage = MapContainerPage()
        this.mapContainerPage = mapContainerPage

        // Get the root of mapContainerPage and add it to the center pane of borderpane.
        val mapContainerNode = mapContainerPage.buildNode(BuildContext())

        // With a form manager, the domain item details header sits above the map. Otherwise the
        // map fills the centre alone.
        if (formManager != null) {
            val mapborderPanex = borderPane
            if (mapborderPanex != null) {
                val mapBorderPaneX = BorderPane().apply {
                    top = domainItemDetainsHeaderView()
                    center = mapContainerNode
                }
                mapborderPanex.center = mapBorderPaneX
            }
        } else {
            val mapborderPaney = borderPane
            if (mapborderPaney != null) {
                val mapBorderPaney = BorderPane().apply {
                    center = mapContainerNode
                }
                mapborderPaney.center = mapBorderPaney
            }
        }

        // When an asset detail or attached images screen is visible, no selection or bulk action
        // listeners are registered on this create.
        if (Navigator.visibleScreen() is AssetDetailScreen || Navigator.visibleScreen() is AttachedImagesGridScreen) return
        if (domainItemsPage != null) {
            (domainItemsPage?.listView?.selectionModel?.let { m -> m as? DomainItemSelectionModel }
                    ?.let { u -> u.groupActionIndices }?.addListener(ListChangeListener {
                        // The side pane is reassigned on every selection change.
                        bulkActionDrawer.setSidePane(bulkActionBar.root)

                        // No rows remain selected, so the drawer closes, all collected actions are
                        // dropped and the default top bar returns.
                        if (it.list.size == 0) {
                            if (!bulkActionDrawer.isClosed) {
                                drawerStack.toggle(bulkActionDrawer, false)
                            }
                            bulkActions.clear()
                            presentPrimaryTopBar(getDefaultPrimaryTopBar())
                        } else {
                            bulkActionBar.setCount(it.list.size)
                            if (bulkActionDrawer.isClosed)
                                drawerStack.toggle(bulkActionDrawer, true)
                            // A JavaFX change must be advanced with next() before wasAdded or
                            // wasRemoved may be queried. Only this first step of the change is
                            // read.
                            it.next()
                            if (it.wasAdded()) {
                                // The group action list holds row indices, so each added value is
                                // looked up in the list view's items.
                                for (i: Int in it.addedSubList) {
                                    with(domainItemsPage!!.listView.items[i] as DomainItemDisplayItem) {
                                        val domainId = this.id
                                        LogUtils.d("Selected Domain Item with id: $domainId")
                                        val domainItem = DomainItem.findById(domainId)
                                        addDomainItemActions(domainItem)
                                    }
                                }
                            } else if (it.wasRemoved()) {
                                for (i: Int in it.removed) {
                                    with(domainItemsPage!!.listView.items[i] as DomainItemDisplayItem) {
                                        val domainId = this.id
                                        println("Deselected Domain Item with id: $domainId")
                                        val domainItem = DomainItem.findById(domainId)
                                        removeDomainItemActions(domainItem)
                                    }
                                }
                            }
                        }
                        // Refreshing redraws cells so they reflect the new group selection.
                        domainItemsPage!!.listView.refresh()
                    }))

            bulkActions.addListener(MapChangeListener { it ->
                if (it.wasAdded()) { // Here we add actions from domain Items
                    // The first domain item to arrive seeds the set. Each later one narrows it to
                    // the actions every selected item shares. For example, {x, y} then {y, z}
                    // leaves {y}.
                    if (availableBulkActions.isEmpty() && it.map.size == 1) {
                        availableBulkActions.addAll(it.valueAdded)
                    } else {
                        val intersection: Set<ActionData> = availableBulkActions.intersect(it.valueAdded)
                        availableBulkActions.clear()
                        availableBulkActions.addAll(intersection)
                    }
                } else if (it.wasRemoved()) { // Here we remove actions from domain Items
                    // An intersection cannot be undone for one item, so on removal the set is
                    // rebuilt from all remaining entries. For example, removing {y, z} from the
                    // example above restores {x, y}. An empty map leaves the set empty.
                    availableBulkActions.clear()
                    if (it.map.isNotEmpty()) {
                        var firstIteration = true
                        for (entry in it.map) {
                            if (firstIteration) {
                                firstIteration = false
                                availableBulkActions.addAll(entry.value)
                            } else {
                                val intersection: Set<ActionData> = availableBulkActions.intersect(entry.value)
                                availableBulkActions.clear()
                                availableBulkActions.addAll(intersection)
                            }
                        }
                    }
                }
                // The bulk action bar is active only while at least one action is common to every
                // selected item.
                bulkActionBar.setActionActive(availableBulkActions.size > 0)
                LogUtils.i("Available Bulk Actions count: ${availableBulkActions.size} after the change")
            })
        }
    }

    override fun onResume() {
        // A destroyed screen must not reattach itself to the shared map view controller.
        if (destroyed) {
            return
        }
        super.onResume()
        SharedScreen.getMapViewController()?.setMapScreen(this)
        SharedScreen.getMapViewController()?.setMapPage(mapContainerPage)
        mapContainerPage.onResume()
        SharedScreen.setMapResultsList(mapResultsList)
        SharedScreen.setMapResultsNode(mapResultsNode)
        SharedScreen.getMapViewController()?.viewWillAppear(true)

        if(formManager != null) {
            // This runs before the map state snapshot below, so the domain item context is part of
            // what gets captured or restored.
            setDomainItemDetailMapState(formManager!!)
        }
        // The first resume copies the live map state into this screen. Later resumes push the
        // saved state back, reloading layers.
        if (firstLoad) {
            mapState.apply(SharedScreen.getMapViewController()?.mapManager?.mapState)
            firstLoad = false
        } else {
            SharedScreen.getMapViewController()?.mapManager?.loadMapState(mapState, doLoadLayers = true, showLoading = true, focusMapView = true)
        }
        // This depends on the map state set above, since the identify tool and compass follow
        // isDomainItemContext and isCompassVisible.
        toggleIdentifyFeaturesVisibility()
        SharedScreen.getMapView().requestFocus()

        domainItemsPage?.let { d ->
            d.onResume()
        }
        // navigationToolbar is lateinit, and touching it before assignment would throw.
        if (this::navigationToolbar.isInitialized) {
            updateTriggerSyncActionState()
        }

        if (domainItemsPage != null) {
            val title = run {
                val moduleId = State.getInstance().currentModuleId
                val module: Module = Module.get(moduleId)
                val classificationId = State.getInstance().currentClassificationId
                val classification: DomainItemClassification? = DomainItemClassification.get(classificationId)
                val isCityworksModule = classification != null && classification.isCityworksClassification
                if (isCityworksModule) {
                    module.description
                } else {
                    val counts = DomainItemListManager.getClassificationCounts()
                    // The count prefix appears only when exactly one classification is counted and
                    // it has items. For example, 5 items gives "(5) " before the module
                    // description. This branch expects the current classification to exist.
                    if (counts.size == 1) {
                        val itemCount = counts[classification!!.id] ?: 0
                        if (itemCount > 0) {
                            "(${itemCount}) ${module.description}"
                        } else {
                            module.description
                        }
                    } else {
                        module.description
                    }
                }
            }
            EventBus.getDefault().postSticky(UpdateTitleEvent(title, TitleType.FeatureTitleWithDomainItemCounts))
        }

        // AppScreen instances skip event bus registration here, and onPause skips unregistration
        // to match.
        if (this !is AppScreen) registerEventBus()
    }

    private fun toggleIdentifyFeaturesVisibility() {
        headerCollapseCallBack?.let { it() }
        // Without a form manager, the identify tool is hidden in domain item context. With a form
        // it always stays available.
        if (formManager == null && mapState.isDomainItemContext) {
            mapContainerPage.hideIdentifyFeatureTool()
        } else {
            mapContainerPage.showIdentifyFeatureTool()
        }
        if (mapState.isCompassVisible) {
            mapContainerPage.showCompassView()
        } else {
            mapContainerPage.hideCompassView()
        }
    }

    /**
     * When the form shows a domain item detail, highlights its feature on the map and
     * puts the map state into the domain item context.
     */
    private fun setDomainItemDetailMapState(formManager: FxFormManager) {
        if(formManager.featureDetail is DomainItemDetail) {
            val domainItemDetail = formManager.featureDetail as? DomainItemDetail
            SharedScreen.getMapViewController()?.mapManager?.mapState?.let { mapState ->
                mapState.highlightFeature = formManager.featureDetail?.createFeatureListItem()
                mapState.workOrderType = domainItemDetail?.workOrderTypeId
                mapState.isDomainItemContext = true
                mapState.isAddChildWorkOrders = true
                // The details header is hidden while the compass is visible.
                headerDetailsPane?.isVisible = mapState.isCompassVisible.not()
            }
        }
    }


    override fun onPause() {
        // onPause covers the whole screen, not only the centre.
        onPause(centerOnly = false)
        if (this !is AppScreen) unregisterEventBus()
    }

    companion object
}
