package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawer
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXProgressBar
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.State.SearchType
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.config.ActionsConfig
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.bars.BreadcrumbBar
import com.welvavex.unity.ui.bars.BulkActionBar
import com.welvavex.unity.ui.bars.ResultsBar
import com.welvavex.unity.ui.bars.SearchBar
import com.welvavex.unity.ui.bars.SelectedBar
import com.welvavex.unity.ui.domainitems.DomainItemDisplayItem
import com.welvavex.unity.ui.domainitems.DomainItemPage
import com.welvavex.unity.ui.filter.text.UpdateStatusDialog
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.ios.domainitems.CWQueryChangedEvent
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.unity.ui.utils.FxRelatedFeatureSearchManager
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import org.greenrobot.eventbus.EventBus

open class BaseMapScreen(private val fullscreen: Boolean, private val formManager: FxFormManager? = null) : Screen(), IMapScreen {

    companion object

    private val selectionDrawer: JFXDrawer
    private val bulkActionDrawer: JFXDrawer
    private val menuDrawer: JFXDrawer
    private val drawerClassificationList: JFXListView<MenuDrawerItem>
    private val menuDrawerItems: List<MenuDrawerItem> = ArrayList<MenuDrawerItem>().apply {
        add(MenuDrawerItem(MenuDrawerCellType.USER_CELL))
        add(MenuDrawerItem(MenuDrawerCellType.SETTINGS_CELL))
        add(MenuDrawerItem(MenuDrawerCellType.SYNC_CELL))
        add(MenuDrawerItem(MenuDrawerCellType.LOGOUT_CELL))
    }

    private var horizontalProgressbar: Node? = null
    protected val mapState = MapState()

    private val showFloatingActionButton = SimpleBooleanProperty(false)

    var domainItemsPage: DomainItemPage? = null
    private var deselectAll: () -> Unit = {}

    private var resultsBar: ResultsBar
    private var selectedBar: SelectedBar
    private var bulkActionBar: BulkActionBar
    private var breadcrumbBar: BreadcrumbBar
    private lateinit var searchBar: SearchBar
    private var classificationTabs: FxClassificationTabs
    private var tabDisplayItemList: ObservableList<FxTabDisplayItem>
    private var mapResultsList: JFXListView<DataItem>
    private var mapResultsNode: BorderPane
    private var searchResultLevels: ArrayList<SearchResultLevel> = arrayListOf()
    private var isGlobalSearch = false
    var filterText: String

    private val replicaItemMapLayerPlaceholder = MapLayer()

    private val searchActionItem: ActionItem
    private val basemapActionItem: ActionItem
    private val showMapActionItem: ActionItem
    private val settingsActionItem: ActionItem
    private val updateVehicleCrew: ActionItem
    private val restoreNotificationsActionItem: ActionItem
    private val selectLayersActionItem: ActionItem
    private val selectAllActionItem: ActionItem
    private val logoutActionItem: ActionItem

    private var firstLoad: Boolean = false
    private val bulkActionsMap = mutableMapOf<Long, List<ActionData>>()
    /**
     * The observable map is backed by bulkActionsMap. Only writes made through bulkActions notify
     * listeners; writes made directly to bulkActionsMap are not reported.
     */
    private val bulkActions = FXCollections.observableMap(bulkActionsMap)
    private val availableBulkActions = mutableListOf<ActionData>()

    private val domainItemListManager: DomainItemListManager

    private val baseDomainItemListAdapter: BaseDomainItemListAdapter

    init {
        selectionDrawer = JFXDrawer().apply {
            setDirection(JFXDrawer.DrawerDirection.TOP)
            // Matches the selection drawer's height to the bar it holds.
            setDefaultDrawerSize(SelectedBar.HEIGHT)
            isOverLayVisible = false

            setResizableOnDrag(false)
            // Only the drawn content takes mouse input, so clicks on empty drawer areas reach the
            // nodes underneath.
            isPickOnBounds = false
            isResizeContent = false
            // remembers whether the pointer was dragged before the release
            var isDragged = false
            // A release with no drag before it is consumed here, so it does not bubble to the
            // drawer's parents. The flag is cleared on every release, so each gesture starts
            // undragged.
            addEventHandler(MouseEvent.MOUSE_RELEASED) { event ->
                if (!isDragged) {
                    event.consume()
                }
                isDragged = false
            }
            // This is a filter, so it runs in the capture phase and sets the flag before any
            // handler in the drawer sees the drag.
            addEventFilter(MouseEvent.MOUSE_DRAGGED) { isDragged = true }
        }

        bulkActionDrawer = JFXDrawer().apply {
            setDirection(JFXDrawer.DrawerDirection.TOP)
            setDefaultDrawerSize(48.0)
            isOverLayVisible = false

            setResizableOnDrag(false)
            isPickOnBounds = false
            isResizeContent = false
            // remembers whether the pointer was dragged before the release
            var isDragged = false
            // Same rule as the selection drawer: an undragged release is consumed, and the flag is
            // reset after every release.
            addEventHandler(MouseEvent.MOUSE_RELEASED) { event ->
                if (!isDragged) {
                    event.consume()
                }
                isDragged = false
            }
            addEventFilter(MouseEvent.MOUSE_DRAGGED) { isDragged = true }
        }

        val _menuDrawer = JFXDrawer()
        val drawerClassificationPage = BorderPane().also {
            drawerClassificationList = JFXListView<MenuDrawerItem>().apply {
                prefWidth = 380.0

                setCellFactory { listView -> menuDrawerCellFactory(listView) }
                selectionModel = NoSelectionModel()

                items.setAll(menuDrawerItems)
                verticalGap = 16.0
                style = "-fx-background-insets: 0;-fx-padding: 0;"
            }
            it.setCenter(drawerClassificationList)
            // The cache generation status is added under the menu list only for Cityworks work
            // activity.
            if (CommonUtil.isCityworksWorkActivity()) {
                it.setBottom(geodatabaseCacheGenerationStatusView())
            }
        }
        _menuDrawer.apply {
            setSidePane(drawerClassificationPage)
            setDefaultDrawerSize(380.0)
            isOverLayVisible = true
            setResizableOnDrag(false)
            isPickOnBounds = false
        }
        menuDrawer = _menuDrawer

        tabDisplayItemList = FXCollections.observableArrayList<FxTabDisplayItem>()
        filterText = ""

        searchActionItem = ActionItem(
            title = "search",
            image = Image("${imageUrl("menu_search_normal", "Menu")}"),
            stringResourcePlaceholderId = R.string.search_hint,
            action = {
                filterText = ""
                searchBar.cancelSearch()

                dismissSearchResults()

                if (!mapState.isAddChildWorkOrders && !mapState.isAddAssets) {
                    searchBar.searchTypeBar.isVisible = true


                    val activeClassification = DomainItemClassification.findById(false, State.getInstance().currentClassificationId)
                    searchBar.domainItemRadioButton.text = activeClassification.classificationAliasName
                    searchBar.domainItemRadioButton.isSelected = true
                } else {
                    State.getInstance().searchType = SearchType.ASSETS
                    searchBar.searchTypeBar.isVisible = false
                }

                presentSecondaryTopBar(searchBar.root)
                updateNavigationToolbarToSearch()

                searchBar.willPresent()
                updateNavigationBarTitle(true)
            }
        )

        basemapActionItem = ActionItem(
            image = Image("${imageUrl("menu_basemap_normal", "Menu")}"),
            stringResourcePlaceholderId = R.string.basemaps,
            action = {}
        )

        showMapActionItem = ActionItem(
            image = Image("${imageUrl("menu_view_map", "Menu")}"),
            stringResourcePlaceholderId = R.string.action_show_map,
            action = {}
        )

        settingsActionItem = ActionItem(
            image = Image("${imageUrl("menu_settings_normal", "Menu")}"),
            stringResourcePlaceholderId = R.string.pr_title,
            action = {}

        )

        updateVehicleCrew = ActionItem(
            image = Image("${imageUrl("menu_sync_normal", "Menu")}"),
            action = {},
            stringResourcePlaceholderId = R.string.update_vehicle_crew
        )

        restoreNotificationsActionItem = ActionItem(
            null,
            getText(R.string.restore_notifications),
            Image("${imageUrl("menu_undo_normal", "Menu")}"),
            action = {}
        )

        selectLayersActionItem = ActionItem(
            null,
            stringResourcePlaceholderId = R.string.configure_map_layers,
            image = Image("${imageUrl("menu_view_map", "Menu")}"),
            action = {}
        )

        selectAllActionItem = ActionItem(
            stringResourcePlaceholderId = R.string.select_all,
            image = Image("${imageUrl("menu_view_map", "Menu")}"),
             action = {
                 domainItemsPage!!.listView.items.forEachIndexed { index, _ ->
                     (domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).selectForGroupAction(index)
                 }
                 domainItemsPage!!.listView.refresh()
            }
        )

        logoutActionItem = ActionItem(
            image = Image("${imageUrl("menu_settings_normal", "Menu")}"),
            stringResourcePlaceholderId = R.string.exit_dialog_title,
            action = {}
        )

        toggleFloatingActionButtonVisibility()

        val overflowActions = mutableListOf<ActionItem>()
        overflowActions.add(selectLayersActionItem)
        overflowActions.add(restoreNotificationsActionItem)

        // The vehicle crew entry appears only when that form is available. List order is the order
        // of the overflow entries.
        if (ConfigData.isVehicleCrewFormAvailable()) {
            overflowActions.add(updateVehicleCrew)
        }

        resultsBar = ResultsBar(listOf(basemapActionItem, ActionsConfig.triggerSyncActionItem), overflowActions, onDismiss = {
            dismissProgressBarOnTop()
            FxRelatedFeatureSearchManager.cancelCurrentSearch()
            if (searchResultLevels.size > 1) {
                // Search results can be nested. Dismissing goes back one level while more than one
                // remains.
                popSearchResultLevel()
            } else {
                // On the last level, dismissing restores the default top bar and closes the search
                // entirely.
                presentPrimaryTopBar(getDefaultPrimaryTopBar())
                searchBar.onDismiss()
                dismissSearchResults()
            }
        })
        // The label and icon are chosen once, from mapState as it is at construction. Later
        // changes to isDomainItemContext do not update this bar.
        selectedBar = SelectedBar(onDismiss = { deselectAll() },
                actionItem = ActionItem(null,
                        if (mapState.isDomainItemContext) getText(R.string.menu_add_normal) else getText(R.string.menu_add_work_order_normal),
                        Image(
                                "${imageUrl(
                                        if (mapState.isDomainItemContext) "menu_add_normal" else "menu_add_work_order_normal",
                                        "Menu"
                                )}"
                        ),
                        action = {}
                )
        )
        // Dismissing clears the group selection and returns the list to NORMAL mode. This requires
        // domainItemsPage to be set, or the !! throws.
        bulkActionBar = BulkActionBar(onDismiss = {
            (domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).clearGroupActionSelection()
            (domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).operationMode = DomainItemSelectionModel.Mode.NORMAL
        },
                actionItem = ActionItem(
                        null,
                        getText(R.string.update_status),
                        Image(
                                "${imageUrl("menu_update_status", "Menu")}"
                        ),
                        true
                ) {
                    // The dialog is opened on a later pass of the FX event queue rather than
                    // inside the current action.
                    Platform.runLater {
                        UpdateStatusDialog(availableBulkActions) { }.show()
                    }
                }
        )
        breadcrumbBar = BreadcrumbBar(emptyList()) { }
        searchBar = SearchBar(onWillPresent = {
            if(State.getInstance().searchType != SearchType.ASSETS)
                setSelectedItemsCount(0)

            Platform.runLater {
                 borderPane?.setLeft(makeStatusLabel("Search text being typed...")) //TODO: Translateable/Const

            }

        },
        onSearchTextChanged = { s ->
            Platform.runLater {
                // An empty query shows the no-location message instead of the in-progress text.
                val status : String = if (s.isNotEmpty()) {
                    text(R.string.replica_search_in_progress, s) //TODO: Translateable/Const
                } else {
                    getText(R.string.er_no_location_title)
                }
                borderPane?.setLeft(makeStatusLabel(status))
            }

            filterText = s
            when(State.getInstance().searchType){
                SearchType.ADDRESS -> {
                    searchForLocation()
                }
                SearchType.ASSETS -> {
                    searchForGISAssets()
                }
                else -> {
                    setGlobalSearch(true)
                }
            }
        },
        onDismiss = {
            dismissSearchBar()
        })

        loadTabDisplayItems()
        classificationTabs = FxClassificationTabs(tabDisplayItemList)

        mapResultsList =  JFXListView<DataItem>().apply {
            prefWidth = 380.0
            setCellFactory { listView -> mapResultsCellFactory(listView) }
        }
        // Stored on SharedScreen so other code works with this same list and node instance.
        SharedScreen.mapResultsList = mapResultsList
        SharedScreen.mapResultsSearchInProgress = Label("Searching...").apply { //TODO: Translateable/Const
            alignment = Alignment.center
            BorderPane.setAlignment(this, Alignment.center)
            BorderPane.setMargin(this, EdgeInsets.all(16.0))
        }

        horizontalProgressbar = JFXProgressBar().apply {
            prefHeight = 3.0
            maxWidth = Double.MAX_VALUE
            // Runs the indeterminate animation; no numeric progress is reported.
            progress = JFXProgressBar.INDETERMINATE_PROGRESS
            // Tying managed to visible means a hidden progress bar takes no layout space.
            managedProperty().bind(visibleProperty())

        }

        mapResultsNode = BorderPane().apply {
            setTop(SharedScreen.mapResultsSearchInProgress)
            setCenter(SharedScreen.mapResultsList)
        }
        SharedScreen.mapResultsNode = mapResultsNode

        // Set only after every bar, list and drawer above has been built.
        firstLoad = true

        domainItemListManager = object : DomainItemListManager() {
            override fun postLoadWorkOrders(domainItems: List<DomainItemListItem>, downloadQueryId: Int) {
                // Only Cityworks classifications outside a global search go through the query-id
                // check. Everything else goes to this screen's own postLoadWorkorders.
                if ((DomainItemClassification.get(State.getInstance().currentClassificationId)).isCityworksClassification) {
                    if (isGlobalSearch) {
                        postLoadWorkorders(domainItems)
                    } else {
                        val queryIdForItemBeingDownloaded = DomainItemListManager.getSelectedQueryId()
                        // Items from a download are shown only when its query id matches the
                        // currently selected query, so results from an earlier query that finish
                        // late are dropped. A null selected query drops them all.
                        if (queryIdForItemBeingDownloaded != null && downloadQueryId == queryIdForItemBeingDownloaded) {
                            domainItemsPage?.postLoadWorkorders(domainItems)
                            EventBus.getDefault().post(CWQueryChangedEvent())
                        }
                    }
                } else {
                    postLoadWorkorders(domainItems)
                }
            }
        }

        // The adapter is bound to the classification that is current at construction.
        baseDomainItemListAdapter = object : BaseDomainItemListAdapter(State.getInstance().currentClassificationId) {}
    }
}
