package com.welvavex.unity.ui.appscreen

import android.widget.Toast
import com.jfoenix.controls.JFXDrawer
import com.jfoenix.controls.JFXDrawersStack
import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.ui.bars.BreadcrumbBar
import com.welvavex.unity.ui.bars.BulkActionBar
import com.welvavex.unity.ui.bars.ResultsBar
import com.welvavex.unity.ui.bars.SearchBar
import com.welvavex.unity.ui.bars.SelectedBar
import com.welvavex.unity.ui.bars.StatusBar
import com.welvavex.unity.ui.domainitems.DomainItemDetailHeader
import com.welvavex.unity.ui.domainitems.DomainItemPage
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.map.FxMapAssetSearchAsyncTask
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.DataItem
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import kotlin.jvm.JvmField
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.State.SearchType
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.config.ActionsConfig
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.domainitems.DomainItemDisplayItem
import com.welvavex.unity.ui.filter.text.UpdateStatusDialog
import com.welvavex.unity.ui.ios.domainitems.CWQueryChangedEvent
import com.welvavex.unity.ui.utils.FxRelatedFeatureSearchManager
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.scene.image.Image
import javafx.scene.input.MouseEvent
import org.greenrobot.eventbus.EventBus
import com.jfoenix.controls.JFXPopup
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.util.arcgis.GenerateGeodatabase
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import com.welvavex.common.FxPlatform
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.work.DomainItemUtil
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.bars.SelectAssetsBar
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.utils.PickListDialog
import com.welvavex.unity.util.PickListItem
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.ui.UpdateTitleEvent
import com.welvavex.unity.ui.uinavigation.TitleType
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import javafx.collections.ListChangeListener
import javafx.collections.MapChangeListener
import javafx.scene.layout.StackPane
import com.google.common.collect.LinkedListMultimap
import com.welvavex.unity.map.MapQueryTaskResult
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.domainitems.CityworksQueriesDownloadStatus
import com.welvavex.unity.ui.ios.QueryDownloadCompleteEvent
import com.welvavex.unity.ui.mapresults.AddressItem
import com.welvavex.unity.ui.mapresults.SectionHeaderItem
import com.welvavex.unity.ui.utils.CityworksSnackBar
import com.welvavex.unity.util.AssetSearchManager
import com.welvavex.unity.util.Pair
import com.welvavex.unity.util.Replica
import com.welvavex.unity.util.ReplicaSearchManager
import com.welvavex.unity.ws.SyncProgressEvent
import org.greenrobot.eventbus.Subscribe
import com.welvavex.unity.data.ReplicaListItem
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.ui.mapresults.DataItemCell
import com.welvavex.unity.ui.mapresults.FeatureListItemNode
import com.welvavex.unity.util.ReplicaItem
import com.welvavex.util.IndexedLinkedHashMap
import com.esri.arcgisruntime.tasks.geocode.GeocodeResult
import com.welvavex.common.FxMapGeometry
import com.welvavex.unity.data.RelatedFeatureListItem
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getNavToolBarBackgroundColor
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.unity.GenerateGeodatabaseCompleteEvent
import com.welvavex.unity.WebMapRefreshEvent
import com.welvavex.unity.data.DomainItemListFilter
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.ui.FilterConfigCache
import com.welvavex.unity.ui.map.FxLocationSearch
import com.welvavex.unity.ui.mapmanager.FxWebMapManager
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.paint.Paint
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.unity.cityworks.inspections.MultipleDraftInspectionsCreatedEvent
import com.welvavex.unity.map.ChildWorkOrdersSelectedEvent
import com.welvavex.unity.ui.CreateOrEditFormEvent
import com.welvavex.unity.ui.featurelayers.OfflineGeodatabaseStatusListDialog
import javafx.event.ActionEvent
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import com.welvavex.common.Platform as CommonPlatform
import com.welvavex.unity.ui.BaseDomainItemListAdapter
import javafx.scene.control.ProgressBar

/**
 * Class to display the main map view used by various functional modes such as create
 * work order, update work order, etc. An instance of MapContainerPage is
 * presented internally.
 *
 * Map screen that owns the top bar stack, the map results list, per-item bulk actions and
 * asset/replica search display.
 *
 * Open so that subclasses can build on the shared map screen state declared here.
 */
open class BaseMapScreen(private val fullscreen: Boolean = false, private val formManager: FxFormManager? = null) : Screen(), IMapScreen {
    companion object {
        /**
         * One property shared by every screen instance and exposed to Java as a plain static
         * field; it starts as true.
         */
        @JvmField
        var isGeoDatabaseLayersAdded = SimpleBooleanProperty(true)

        const val TAG_DOWNLOAD_WORK_ACTIVITIES = "DOWNLOAD_WORK_ACTIVITIES"

        /**
         * Minimum width of the domain item list pane; onCreate passes it to bindWidths together
         * with a factor of 0.33 of the stage width.
         */
        const val DOMAIN_ITEM_LIST_WIDTH = 380.0

        /**
         * Cell factory for the menu drawer; each cell is handed this screen's drawer stack, and
         * the listView argument is not read.
         */
        private fun createMenuDrawerCell(screen: BaseMapScreen, listView: ListView<*>): ListCell<*> = MenuDrawerItemCell(screen.drawerStack)

        /**
         * Opens the offline geodatabase status dialog on the FX thread; the mouse event itself is
         * not read.
         */
        private fun onGeodatabaseStatusClicked(event: MouseEvent) {
            Platform.runLater {
                OfflineGeodatabaseStatusListDialog().show()
            }
        }

        /**
         * Cell factory for map results; every cell is given this screen's mapState, the same
         * object whose dataItems hold the current results.
         */
        private fun createDataItemCell(screen: BaseMapScreen, listView: ListView<*>): ListCell<*> = DataItemCell(screen.mapState)

        /**
         * Shows the replica search results, or a no-results label when there are no data items,
         * then queries the related features in the background for Cityworks work activities.
         */
        private fun showReplicaSearchResults(
                screen: BaseMapScreen,
                map: IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>,
                replicaMap: Map<FeatureListItem, ReplicaItem>?,
                layerToFeatureListItems: IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>
        ) {
            LogUtils.d("Showing replica search results with children for filter: " + screen.filterText)

            val currentDataItems = screen.dataItemsObservableList

            // A missing or empty item list replaces the left pane with a no-results label and
            // gives the in-progress label layout space; otherwise the given layer map and replica
            // map are rendered through _showSearchResults.
            if (currentDataItems == null || currentDataItems.isEmpty()) {
                Platform.runLater {
                    screen.borderPane?.left = screen.makeStatusLabel(getText(R.string.er_map_query_no_results_title))
                    SharedScreen.mapResultsSearchInProgress?.isManaged = true
                }
            } else {
                screen._showSearchResults(map, replicaMap, null)
            }

            // Resetting to 0 lets queryRelatedFeatures refresh the list on the first callback of
            // the new query, since it refreshes early updates only while this index is at most 10.
            screen.lastUpdatedIndexForRelatedItems = 0

            (FxPlatform.getInstance() as FxPlatform).background {
                // Related features are queried off the FX thread, for the features of every layer,
                // and only for Cityworks work activity.
                if (CommonUtil.isCityworksWorkActivity()) {
                    screen.queryRelatedFeatures(layerToFeatureListItems.values.flatten())
                }
            }
        }

        private fun onCreatingFloatingActionButtonClicked(screen: BaseMapScreen, event: ActionEvent) {
            // Nothing happens when BaseUiUtils.formCanBeCreatedOrEdited(null) returns false.
            if (BaseUiUtils.formCanBeCreatedOrEdited(null)) {
                val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)
                // Cityworks classifications pick a template through their own picker, others first
                // ask for a domain item type; both then open the chosen type's create form.
                if (classification != null && classification.isCityworksClassification) {
                    screen.createCityworksActivity(classification) { typeId -> typeId?.let { screen.showCreateDomainItem(it) } }
                } else {
                    // CreateDomainItemAction receives the type id that selectDomainItemType picked
                    // or chose on its own.
                    screen.selectDomainItemType(null, CreateDomainItemAction(screen))
                }
            }
        }
    }

    /**
     * Set only by geodatabaseCacheGenerationStatusView; when that view was never built both fields
     * stay null and the ?. updates in updateGeodatabaseCacheGenerationStatusView do nothing.
     */
    private var geoDatabaseGenerationStatusImage: ImageView? = null

    private var geoDatabaseGenerationStatusLabel: Label? = null
    /**
     * Not assigned in this class; onResume, updateMenuButton and updateTriggerSyncActionState
     * check isInitialized before touching it.
     */
    protected lateinit var navigationToolbar: NavigationToolbar
    /**
     * Menu drawer list; built in init and reset to menuDrawerItems each time the domain item
     * counts change.
     */
    private val drawerClassificationList: JFXListView<MenuDrawerItem>
    /**
     * Four fixed drawer rows in display order: user, settings, sync, logout; the same list is
     * reused on every drawer refresh.
     */
    private val menuDrawerItems: List<MenuDrawerItem> = ArrayList<MenuDrawerItem>().apply {
        add(MenuDrawerItem(MenuDrawerCellType.USER_CELL))
        add(MenuDrawerItem(MenuDrawerCellType.SETTINGS_CELL))
        add(MenuDrawerItem(MenuDrawerCellType.SYNC_CELL))
        add(MenuDrawerItem(MenuDrawerCellType.LOGOUT_CELL))
    }

    // The following items make up a 'default' app bar
    protected lateinit var topBarContainer: VBox
    /**
     * The top bar stack holds the primary bar, then the secondary bar, then the classification
     * tabs, with the progress bar appended last; each present method removes the node it replaces
     * before adding the new one, so a bar is never listed twice.
     */
    private var primaryTopBar: Node? = null
    internal var secondaryTopBar: Node? = null
    private var classificationTabsBar: Node? = null
    /**
     * Thin indeterminate bar; its managed flag is bound to its visibility, so a hidden bar leaves
     * no gap in the stack.
     */
    private var horizontalProgressbar: Node? = null

    /**
     * This screen's map state; search result items live in its dataItems, onPause and the first
     * onResume call mapState.apply with the shared map manager's state, and later resumes pass it
     * to the manager's loadMapState.
     */
    protected val mapState = MapState()
    /**
     * Bound to the floating action button's visibility, and through that to its layout space.
     */
    private val showFloatingActionButton = SimpleBooleanProperty(false)
    protected lateinit var mapContainerPage: MapContainerPage // Contains all the map elements
    /**
     * Stays null when fullscreen, because onCreate builds the page only otherwise.
     */
    var domainItemsPage: DomainItemPage? = null
    /**
     * Replaced by each result display so the selected bar's back action clears the selection of
     * the list then shown.
     */
    private var deselectAll: () -> Unit = {}
    protected lateinit var defaultPrimaryTopBar: Node
    /**
     * Built once in init; of these bars only selectedBar is rebuilt, on every assignment to
     * selectedItemsCount.
     */
    private var resultsBar: ResultsBar
    private var selectedBar: SelectedBar
    private var bulkActionBar: BulkActionBar
    private var breadcrumbBar: BreadcrumbBar
    /**
     * Assigned in _buildNode; every drawer open or close goes through it, so it must exist before
     * the first selection change.
     */
    lateinit var drawerStack: JFXDrawersStack
    private var statusBar: StatusBar? = null
    /**
     * Keeps EventBus registration and unregistration to one of each per pairing.
     */
    protected var subscribed: Boolean = false
    /**
     * Last list index reached by a related-feature callback; queryRelatedFeatures refreshes on a
     * non-final update only while this is at most 10, and callers reset it to 0 before each new
     * query.
     */
    private var lastUpdatedIndexForRelatedItems = 0

    /**
     * The asset search in flight; cancelPreviousSearchTasks cancels it before a new one is queued.
     */
    private var assetSearchAsyncTask: FxMapAssetSearchAsyncTask? = null
    private val selectionDrawer: JFXDrawer
    private val bulkActionDrawer: JFXDrawer
    val menuDrawer: JFXDrawer
    /**
     * The filtered subset that refreshList last put into the results list view.
     */
    private var visibleDataItems: List<DataItem>? = null
    /**
     * Number of result entries at the current level, shown by the results bar;
     * pushSearchResultLevel counts CellItem and AddressItem entries, popToSearchResultLevel counts
     * CellItem entries only.
     */
    private var totalItemCount = 0
    /**
     * Each assignment, even of an unchanged value, rebuilds the selected bar and then opens or
     * closes the selection drawer and swaps top bars; refreshList assigns it the number of
     * selected cells in selectable sections.
     */
    var selectedItemsCount: Int = 0
        private set(value) {
            field = value
            // Create the action to append in the actionbar
            val actionTextId: Int
            val actionImage: String
            // Any add mode (child work orders, assets or domain item context) gives the plain add
            // action; otherwise the action adds a work order, and below it also decides whether
            // Cityworks gets the create popup.
            val isAddAssets = mapState.isAddChildWorkOrders || mapState.isAddAssets || mapState.isDomainItemContext
            if(isAddAssets) {
                actionTextId = R.string.menu_add_normal
                actionImage = "menu_add_black"
            } else {
                actionTextId = R.string.menu_add_work_order_normal
                actionImage = "menu_add_work_order_black"
            }
            selectedBar = SelectedBar(
                    { deselectAll() }, ActionItem(null, actionTextId, Image(
                    actionImage.imageUrl("Menu")), false, {
                // The list is read when the action is clicked, not when the bar is built, so the
                // features are the ones selected at click time; no list gives no features.
                val dataItems = dataItemsObservableList
                var selectedFeatures: List<FeatureListItem>
                if(dataItems != null) {
                    selectedFeatures = dataItems
                        .filter{ it is CellItem && it.isItemSelected }
                        .mapNotNull{ (it as CellItem).featureListItem}
                } else  {
                    selectedFeatures = listOf()
                }
                // Cityworks work activity outside the add modes shows an inspection/work order
                // popup anchored on the first node of the bar's right-hand box, or on the bar root
                // when that box is missing.
                if (CommonUtil.isCityworksWorkActivity() && !isAddAssets) {
                    val actionsItems = getCityworksCreateActionItems(selectedFeatures)

                    val border = selectedBar.root as? BorderPane
                    val actionBox = border?.right as? HBox
                    val selectedAction: Node = actionBox?.children?.firstOrNull() ?: selectedBar.root

                    val overflowPopup = JFXPopup()
                    val overflowPage = ActionOverflowPage(actionsItems, overflowPopup)
                    overflowPopup.setPopupContent(overflowPage.buildNode(BuildContext()) as Region)
                    overflowPopup.show(selectedAction, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -5.0, 40.0)
                } else {
                    // Otherwise MapManager.addChildWorkOrders gets the features, and the trailing
                    // lambda, when MapManager calls it, asks for a work order type and hands the
                    // type and features to WorkOrderTypeSelectionHandler.
                    MapManager.addChildWorkOrders(mapState, selectedFeatures) {
                        selectDomainItemType(selectedFeatures) { WorkOrderTypeSelectionHandler(it to selectedFeatures) }
                    }
                }
            }
            )
            )
            // The freshly built bar replaces the drawer's content every time.
            selectionDrawer.setSidePane(selectedBar.root)

            // totalItemCount must already hold the level's count; pushSearchResultLevel and
            // popToSearchResultLevel set it before refreshList assigns this property.
            resultsBar.count = totalItemCount
            selectedBar.count = value

            // Drawer and top bar changes are skipped only when a BaseMapScreen is the visible
            // screen and this screen's left pane is not the map results node, such as while the
            // domain item list is shown.
            if (Navigator.visibleScreen() !is BaseMapScreen || (this@BaseMapScreen.borderPane?.left == SharedScreen.mapResultsNode)) {
                // With nothing selected the selection drawer closes; at the root level of a global
                // or asset search the search bar returns, otherwise the results bar becomes the
                // primary bar.
                if (value == 0) {
                    if (!selectionDrawer.isClosed) {
                        drawerStack.toggle(selectionDrawer, false)
                    }

                    if (searchResultLevels.size == 1) {
                        if(isGlobalSearch || State.getInstance().searchType == State.SearchType.ASSETS) {
                            // Reset the top bar to search bar
                            presentSecondaryTopBar(searchBar.root)
                            updateNavigationToolbarToSearch()
                            // Returning here keeps the search bar in place; the results bar is not
                            // presented.
                            return
                        }
                    }

                    presentPrimaryTopBar(resultsBar.root)

                } else if (value > 0) {
                    // Not only a closed drawer: one still closing, or not yet laid out on a screen
                    // just opened, is neither closed nor open, and the selection must show all the same
                    if (!selectionDrawer.isOpened) {
                        drawerStack.toggle(selectionDrawer, true)
                    }

                    // At the root level the secondary bar is removed while the selection shows;
                    // deeper levels keep their breadcrumb bar.
                    if (searchResultLevels.size <= 1) {
                        dismissSecondaryTopBar()
                    }
                    restoreNavigationToolbarToDefault()
                }
            }
        }
    private lateinit var searchBar: SearchBar
    var classificationTabs: FxClassificationTabs
    /**
     * One tab per classification of the current module, rebuilt by loadTabDisplayItems;
     * presentClassificationTabs adds the tabs only when there are two or more.
     */
    private var tabDisplayItemList: ObservableList<FxTabDisplayItem>
    /**
     * Also published as SharedScreen.mapResultsList in init and on every resume, so the shared
     * reference points at the list of the screen that resumed last.
     */
    private var mapResultsList: JFXListView<DataItem>
    private var mapResultsNode: BorderPane
    /**
     * Stack of drill-down levels; index 0 is the root that each new display pushes, and a size
     * above 1 shows the breadcrumb bar with one title per level.
     */
    var searchResultLevels: ArrayList<SearchResultLevel> = arrayListOf()
    /**
     * True while a global domain item search is shown; decides whether returning to the root level
     * brings the search bar back, and where Cityworks work order loads are sent.
     */
    private var isGlobalSearch = false
    /**
     * Last submitted search text; the key into State.locationSearchResults and the filter text for
     * every search type.
     */
    internal var filterText: String = ""
    /**
     * Layer under which features without featureInfo (replica items) are grouped; its label is set
     * again before each grouping.
     */
    private val replicaItemMapLayerPlaceholder: MapLayer = MapLayer().apply {
        label = getText(R.string.search_result_replica_section_title)
    }

    // Action items
    protected val searchActionItem: ActionItem
    protected val basemapActionItem: ActionItem
    protected val showMapActionItem: ActionItem
    protected val settingsActionItem: ActionItem
    protected val updateVehicleCrew: ActionItem
    protected val restoreNotificationsActionItem: ActionItem
    protected val selectLayersActionItem: ActionItem
    protected val selectAllActionItem: ActionItem
    protected val logoutActionItem: ActionItem

    private var firstLoad: Boolean = false

    /**
     * System.nanoTime of the last header refresh in onWorkOrdersUpdatedEvent; the read-only form
     * case ignores events not modified since then.
     */
    private var lastRefreshNanos: Long = 0

    // -------- Bulk action bar -----------
    private val bulkActionsMap = mutableMapOf<Long, List<ActionData>>()
    private val bulkActions = FXCollections.observableMap(bulkActionsMap)
    /**
     * Actions allowed by every group-selected domain item; handed to UpdateStatusDialog, and a
     * non-empty list enables the bulk action button.
     */
    private val availableBulkActions = mutableListOf<ActionData>()

    /**
     * Exists only when a form manager with a feature detail was passed; refreshDomainItemHeader
     * does nothing otherwise.
     */
    internal var domainItemDetailsHeader: DomainItemDetailHeader? = null
    private var headerDetailsPane: BorderPane? = null
	var headerCollapseCallBack: (() -> Unit)? = null // this value needs to be set from dependent object
    private val domainItemListManager: DomainItemListManager
    private val baseDomainItemListAdapter: BaseDomainItemListAdapter<DomainItemListItem>

    // Title and data items of one search result level.
    class SearchResultLevel(
        val title: String,
        val dataItems: List<DataItem>,
    )

    /**
     * Builds drawers, bars, action items and the results list and wires their callbacks; nothing
     * is placed into the top bar stack here, since that container is created later in _buildNode.
     */
    init {
        selectionDrawer = JFXDrawer().apply {
            setDirection(JFXDrawer.DrawerDirection.TOP)
            setDefaultDrawerSize(SelectedBar.HEIGHT)
            isOverLayVisible = false

            setResizableOnDrag(false)
            isPickOnBounds = false
            isResizeContent = false
            // remembers whether the pointer was dragged before the release
            var isDragged = false
            // A release that ends a plain click is consumed here so it goes no further; a release
            // after a drag passes through, and the flag is reset for the next gesture.
            addEventHandler(MouseEvent.MOUSE_RELEASED) { event ->
                if (!isDragged) {
                    event.consume()
                }
                isDragged = false
            }
            // Added as a filter, so the drag is recorded before any child can consume it.
            addEventFilter(MouseEvent.MOUSE_DRAGGED) { isDragged = true }
        }

        // Same click-consuming setup as the selection drawer, sized for the bulk action bar.
        bulkActionDrawer = JFXDrawer().apply {
            setDirection(JFXDrawer.DrawerDirection.TOP)
            setDefaultDrawerSize(BulkActionBar.HEIGHT)
            isOverLayVisible = false

            setResizableOnDrag(false)
            isPickOnBounds = false
            isResizeContent = false
            // remembers whether the pointer was dragged before the release
            var isDragged = false
            addEventHandler(MouseEvent.MOUSE_RELEASED) { event ->
                if (!isDragged) {
                    event.consume()
                }
                isDragged = false
            }
            addEventFilter(MouseEvent.MOUSE_DRAGGED) { isDragged = true }
        }

        val _menuDrawer = JFXDrawer()
        // Drawer page with the menu list in the center and, for Cityworks work activity only, the
        // geodatabase status view at the bottom; building that view is what sets the status image
        // and label fields.
        val drawerClassificationPage = BorderPane().also {
            drawerClassificationList = JFXListView<MenuDrawerItem>().apply {
                prefWidth = 380.0

                setCellFactory { listView -> createMenuDrawerCell(this@BaseMapScreen, listView) as ListCell<MenuDrawerItem> }
                selectionModel = NoSelectionModel()

                items.setAll(menuDrawerItems)
                verticalGap = 16.0
                style = "-fx-background-insets: 0;-fx-padding: 0;"
            }
            it.setCenter(drawerClassificationList)
            if (CommonUtil.isCityworksWorkActivity()) {
                it.setBottom(geodatabaseCacheGenerationStatusView())
            }
        }
        // Unlike the two top drawers, the menu drawer shows its overlay.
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

        // Opening search clears earlier text and results, then shows the search type bar with the
        // current classification preselected; the add-child-work-order and add-asset modes instead
        // fix the type to assets and hide the type choice.
        searchActionItem = ActionItem(
            id = "search",
            icon = Image("${imageUrl("menu_search_normal", "Menu")}"),
            titleId = R.string.search_hint,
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
                    // The type is stored in State before the bar appears, so onPerformSearch
                    // routes the query to the asset search.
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
            icon = Image("${imageUrl("menu_basemap_normal", "Menu")}"),
            titleId = R.string.basemaps,
            action = BasemapActionItemClick
        )

        showMapActionItem = ActionItem(
            icon = Image("${imageUrl("menu_view_map", "Menu")}"),
            titleId = R.string.action_show_map,
            action = ShowMapAction
        )

        settingsActionItem = ActionItem(
            icon = Image("${imageUrl("menu_settings_normal", "Menu")}"),
            titleId = R.string.pr_title,
            action = SettingsAction

        )

        updateVehicleCrew = ActionItem(
            icon = Image("${imageUrl("menu_sync_normal", "Menu")}"),
            action = VehicleCrewFormAction,
            titleId = R.string.update_vehicle_crew
        )

        restoreNotificationsActionItem = ActionItem(
            null,
            getText(R.string.restore_notifications),
            Image("${imageUrl("menu_undo_normal", "Menu")}"),
            action = RestoreNotificationsAction
        )

        selectLayersActionItem = ActionItem(
            null,
            titleId = R.string.configure_map_layers,
            icon = Image("${imageUrl("menu_view_map", "Menu")}"),
            action = SelectLayersAction
        )

        // Marks every row of the domain item list for group action, which fires the
        // groupActionIndices listener from onCreate and fills the bulk action drawer.
        selectAllActionItem = ActionItem(
            titleId = R.string.select_all,
            icon = Image("${imageUrl("menu_view_map", "Menu")}"),
             action = {
                 domainItemsPage!!.listView.items.forEachIndexed { index, _ ->
                     (domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).selectForGroupAction(index)
                 }
                 domainItemsPage!!.listView.refresh()
            }
        )

        logoutActionItem = ActionItem(
            icon = Image("${imageUrl("menu_settings_normal", "Menu")}"),
            titleId = R.string.exit_dialog_title,
            action = LogoutAction
        )

        // Sets the first visibility of the floating action button; the domain item page's count
        // callback evaluates it again on every update.
        toggleFloatingActionButtonVisibility()

        // The vehicle crew item joins the overflow only when ConfigData reports that form as
        // available.
        val overflowActions = mutableListOf<ActionItem>()
        overflowActions.add(selectLayersActionItem)
        overflowActions.add(restoreNotificationsActionItem)

        if (ConfigData.isVehicleCrewFormAvailable()) {
            overflowActions.add(updateVehicleCrew)
        }

        // Back in the results bar stops related-feature work, then pops one drill-down level or,
        // at the root, leaves search altogether.
        resultsBar = ResultsBar(listOf(basemapActionItem, ActionsConfig.triggerSyncActionItem), overflowActions, onBack = {
            dismissProgressBarOnTop()
            FxRelatedFeatureSearchManager.cancelCurrentSearch()
            if (searchResultLevels.size > 1) {
                popSearchResultLevel()
            } else {
                presentPrimaryTopBar(defaultPrimaryTopBar)
                searchBar.onDismiss()
                dismissSearchResults()
            }
        })
        // Starting bar whose action does nothing; the selectedItemsCount setter replaces it with a
        // working bar on its first assignment.
        selectedBar = SelectedBar(onBack = { deselectAll() },
                action = ActionItem(null,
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
        // Back clears the group selection of the domain item list and returns its selection model
        // to NORMAL mode.
        bulkActionBar = BulkActionBar(onBack = {
            (domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).clearGroupActionSelection()
            (domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).operationMode = DomainItemSelectionModel.Mode.NORMAL
        },
                action = ActionItem(
                        null,
                        getText(R.string.update_status),
                        Image(
                                "${imageUrl("menu_update_status", "Menu")}"
                        ),
                        true
                ) {
                    // The dialog gets the current intersection of allowed actions, with
                    // BulkActionSelectedHandler for this screen as its handler.
                    Platform.runLater {
                        UpdateStatusDialog(availableBulkActions, BulkActionSelectedHandler(this@BaseMapScreen)).show()
                    }
                }
        )
        // Its items are set from the level titles on each push and pop.
        breadcrumbBar = BreadcrumbBar(emptyList()) { }
        // onPrepareSearch resets the selection count, except for asset searches, and shows a
        // typing status; onPerformSearch shows progress, stores the text, then dispatches on
        // State's search type.
        searchBar = SearchBar(onPrepareSearch = {
            if(State.getInstance().searchType != SearchType.ASSETS)
                selectedItemsCount = 0

            Platform.runLater {
                 borderPane?.setLeft(makeStatusLabel("Search text being typed...")) //TODO: Translateable/Const

            }

        },
        onPerformSearch = { s ->
            Platform.runLater {
                // Empty text shows the no-location message instead of an in-progress one.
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
                    // Any other type, null included, becomes a global domain item search over the
                    // loaded work orders, whose results arrive through postLoadWorkOrders.
                    setGlobalSearch(true)
                }
            }
        },
        onDismiss = {
            dismissSearchBar()
        })

        // The tab list must be filled before FxClassificationTabs is built from it.
        loadTabDisplayItems()
        classificationTabs = FxClassificationTabs(tabDisplayItemList)

        mapResultsList =  JFXListView<DataItem>().apply {
            prefWidth = 380.0
            setCellFactory { listView -> createDataItemCell(this@BaseMapScreen, listView) as ListCell<DataItem> }
        }
        SharedScreen.mapResultsList = mapResultsList
        // Shared status label above the results list; callers set isManaged to give it layout
        // space or take it away.
        SharedScreen.mapResultsSearchInProgress = Label("Searching...").apply { //TODO: Translateable/Const
            alignment = Alignment.center
            BorderPane.setAlignment(this, Alignment.center)
            BorderPane.setMargin(this, EdgeInsets.all(16.0))
        }

        horizontalProgressbar = ProgressBar().apply {
            prefHeight = 3.0
            maxWidth = Double.MAX_VALUE
            progress = ProgressBar.INDETERMINATE_PROGRESS
            managedProperty().bind(visibleProperty())

        }

        // Left pane used for every result display, also published through SharedScreen.
        mapResultsNode = BorderPane().apply {
            setTop(SharedScreen.mapResultsSearchInProgress)
            setCenter(SharedScreen.mapResultsList)
        }
        SharedScreen.mapResultsNode = mapResultsNode

        // Makes the first onResume take the shared map manager's state instead of having the
        // manager load this screen's.
        firstLoad = true

        // Cityworks loads reach this screen's filter only during a global search; otherwise they
        // go to the domain item page only when they belong to the query selected for download, so
        // results of other queries are dropped. Other classifications always go through
        // postLoadWorkorders.
        domainItemListManager = object : DomainItemListManager() {
            override fun postLoadWorkOrders(domainItems: List<DomainItemListItem>, downloadQueryId: Int) {
                if ((DomainItemClassification.get(State.getInstance().currentClassificationId)).isCityworksClassification) {
                    if (isGlobalSearch) {
                        postLoadWorkorders(domainItems)
                    } else {
                        val queryIdForItemBeingDownloaded = DomainItemListManager.getSelectedQueryId()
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

        // Built for the classification current at construction; postLoadWorkorders fills and
        // filters it.
        baseDomainItemListAdapter = BaseMapDomainItemListAdapter(State.getInstance().currentClassificationId)
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String =
            "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

    /**
     * This two-argument form always uses the default suffix.
     */
    private fun imageUrl(name: String, xcassetName: String): String = name.imageUrl(xcassetName)

    /**
     * Stores the icon and message labels in fields that updateGeodatabaseCacheGenerationStatusView
     * fills later.
     */
    private fun geodatabaseCacheGenerationStatusView(): Node {
        return HBox().apply {
            padding = EdgeInsets.all(24.0)
            children.addAll(ImageView().also { geoDatabaseGenerationStatusImage = it }
                .apply { HBox.setMargin(this, EdgeInsets.only(0.0, 3.0, 0.0, 0.0)) },
                VBox().apply {
                    padding = EdgeInsets.only(10.0)
                    children.addAll(Label().also { geoDatabaseGenerationStatusLabel = it }.apply {
                        setTextColor(Colors.welvavexGray)
                        isWrapText = true
                        style = "-fx-font-size: 17.0px;"
                    }, Label().apply {
                        // Disabled when there is no GenerateGeodatabase instance or its status is
                        // empty; this is evaluated once, when the view is built.
                        isDisable = (GenerateGeodatabase.instance?.geodatabaseGenerationStatus?.isEmpty() ?: true)
                        setTextColor(Colors.welvavexModusBlue)
                        isWrapText = true
                        text = getText(R.string.click_for_details)
                        style = "-fx-font-size: 17.0px;"
                        // A click opens the status dialog only while a BaseMapScreen is the
                        // visible screen.
                        setOnMouseClicked {
                            (Navigator.visibleScreen() as? BaseMapScreen)?.let { screen ->
                                onGeodatabaseStatusClicked(it)
                            }
                        }
                    })
                })
        }
    }

    /**
     * Each read wraps mapState.dataItems in a new observable view, so listeners added to one read
     * are not kept; each write stores the list in mapState and gives the shared map manager's
     * state an ArrayList copy of it.
     */
    internal var dataItemsObservableList: ObservableList<DataItem>
        get() = FXCollections.observableList(mapState.dataItems)
        private set(value) {
            mapState.dataItems = value
            // The shared map manager keeps its own copy of the items
            SharedScreen.mapViewController?.mapManager?.mapState?.dataItems = ArrayList(value)
        }


	fun showCreateDomainItem(domainItemTypeId: Long) {
		val dit = ConfigData.getWorkOrderType(domainItemTypeId)
		// Switches the current classification to the type's own before opening, so the create form
		// belongs to the chosen type's classification.
		if (dit.domainItemClassificationId != State.getInstance().currentClassificationId)
			State.getInstance().currentClassificationId = dit.domainItemClassificationId
		navigateToAssetDetailScreen(domainItemTypeId)
	}

	private fun navigateToAssetDetailScreen(domainItemTypeId: Long) {
		// A new create-mode form manager, separate from the one this screen was built with.
		val formManager = FxFormManager()
		formManager.setDomainItemTypeId(domainItemTypeId)
		formManager.setCreate(true)
		Navigator.push(AssetDetailScreen(formManager))
	}

	protected fun toggleFloatingActionButtonVisibility() {
        showFloatingActionButton.set(DomainItemUtil.canCreateDomainItemFromFab())
	}

	/**
	 * Pick list dialog for the selecting DomainItemType
	 */
	private fun selectDomainItemType(selectedFeatures: List<FeatureListItem>? = null, callback: (domainItemTypeId: Long) -> Unit) {
		// Map from each creatable classification to its creatable types.
		val domainItemClassificationTypeMap = DomainItemUtil.getCreatableClassificationsAndTypes()

		// Exactly one classification with exactly one type skips the dialog and calls back with
		// that type at once.
		if (domainItemClassificationTypeMap.size == 1) {
			val diitList = domainItemClassificationTypeMap.values.first()
			if (diitList != null && diitList.size == 1) {
				callback(diitList[0].id)
				return
			}
		}

		// With no creatable classification a not-allowed dialog shows and the callback never runs.
		if (domainItemClassificationTypeMap.isEmpty()) {
			BaseUiUtils.getInstance().show(DialogArgs<Any>(R.string.app_does_not_allow_new_domain_items_title, R.string.app_does_not_allow_new_domain_items))
		} else {
			// For selected features under a Cityworks inspection classification the types are
			// narrowed by filterCityworksDomainItemTypes (the map is cast to LinkedHashMap for
			// it); if none remain, a no-templates dialog shows and the callback never runs.
			if (selectedFeatures != null) {
				// Filter Classification Types depending on Domain Item Classification Type
				val sourceClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
				if (sourceClassification != null && sourceClassification.isCityworksInspectionClassification) {
					DomainItemUtil.filterCityworksDomainItemTypes(sourceClassification, selectedFeatures, domainItemClassificationTypeMap as LinkedHashMap<DomainItemClassification, List<WorkOrderTypeData>>)
					val classificationTypes: List<WorkOrderTypeData>? = domainItemClassificationTypeMap[sourceClassification]
					if (classificationTypes == null || classificationTypes.isEmpty()) {
						BaseUiUtils.getInstance().show(DialogArgs<Any>(R.string.app_does_not_allow_new_domain_items_title, R.string.no_inspection_templates_available))
						return
					}
				}
			}

			// Only type rows carry this handler, and each of them has a type id as its value.
			val onItemSelected: ((PickListItem<Long?>) -> Unit)? = { callback(it.value!!) }
			val dataList = arrayListOf<PickListItem<Long?>>()
			// Each classification gives a header row with a null value followed by its type rows,
			// e.g. two classifications with 2 and 1 types give 5 rows: header, type, type, header,
			// type.
			domainItemClassificationTypeMap.keys.forEach {
				dataList.add(PickListItem(null, it.classificationAliasName, true))
				domainItemClassificationTypeMap[it]?.forEach {type ->
					dataList.add(PickListItem(type.id, type.description, false, false, onItemSelected))
				}
			}
			FxPlatform.getInstance().foreground(true) { PickListDialog(dataList).show() }
		}
	}

    private fun loadTabDisplayItems(refreshTabs: Boolean = false) {
		// The list is rebuilt from scratch for the current module; idx follows the iteration order
		// of the classification map.
		tabDisplayItemList.clear()
        DomainItemClassification
                .getByModuleId(State.getInstance().currentModuleId).values
				.forEachIndexed {
                    idx, domainItemClassification ->
						val classificationFilteredCounts = DomainItemListManager.getClassificationCounts()
						val domianItemClassificationCount = classificationFilteredCounts[domainItemClassification.id]?:0
						// Cityworks tabs show the name alone; other tabs embed the count through
						// the formatted string, with a missing count as 0; both are uppercased.
						val tabName = when {
							domainItemClassification.isCityworksClassification -> domainItemClassification.classificationAliasName
							else -> text(R.string.domain_item_classification_with_count, domainItemClassification.classificationAliasName, domianItemClassificationCount)
						}.uppercase()
						// Icon name by classification kind, first match wins; an unmatched kind
						// gets an empty name.
						val tabDisplayItem = FxTabDisplayItem(idx, tabName, domainItemClassification.id,
                                when {
									domainItemClassification.isTelogSiteClassification ->  "remote_monitoring_tab_icon"
                                    domainItemClassification.isTelogRTUClassification -> "rtu_tab_icon"
                                    domainItemClassification.isWorkOrderClassification -> "workorder_tab_icon"
                                    domainItemClassification.isCityworksInspectionClassification -> "inspections_tab_icon"
                                    domainItemClassification.isCityworksWorkOrderClassification -> "cityworks_workorder_tab_icon"
                                    domainItemClassification.isCityworksServiceRequestClassification -> "cityworks_service_request_tab_icon"
                                    else -> ""
                                }
							)
						tabDisplayItemList.add(tabDisplayItem)
				}
		// refreshTabs needs classificationTabs, which init assigns only after its own call here,
		// so only later callers pass true.
		if (refreshTabs) {
            classificationTabs.refreshTabs()
        }
	}

	//Reload Navigation bar
    override fun reloadNavToolBar() {
        // Replaces defaultPrimaryTopBar with a select-assets bar of undo, clear and search actions
        // and presents it; later restores of the primary bar return to this bar.
        val normalUndoImageName = "menu_undo_normal"
        val normalClearImageName = "menu_clear_normal"
        val normalSearchImageName = "menu_search_normal"
        val barItemsList = listOf(
            ActionItem("undo", "Undo", Image(imageUrl(normalUndoImageName, "Menu")), action = NavToolbarUndo),
            ActionItem("clear","Clear", Image(imageUrl(normalClearImageName, "Menu")), action = NavToolbarClear),
            ActionItem("search", "Search", Image(imageUrl(normalSearchImageName, "Menu")), action = NavToolbarSearch)
        )
        defaultPrimaryTopBar = SelectAssetsBar(barItemsList).root
        presentPrimaryTopBar(defaultPrimaryTopBar)
    }

	/**
	 * Status pane as wide as the results list, for the left slot, with the message centered at its
	 * top.
	 */
	private fun makeStatusLabel(message: String): Node = BorderPane().apply {
		prefWidth = 380.0
		top = Label(message).apply {
			alignment = Alignment.center
			BorderPane.setAlignment(this, Alignment.center)
			BorderPane.setMargin(this, EdgeInsets.all(16.0))
		}
	}

	//Domain Item header details
    private fun domainItemDetainsHeaderView(): BorderPane {

		// Delegates to whatever callback is assigned later
		headerCollapseCallBack = fun() {
			headerCollapseCallBack?.invoke()
		}
		// The header is built only when a form manager with a feature detail was given; otherwise
		// headerDetailsPane stays null and an empty pane is returned.
		val hasFormManager = (formManager != null && (formManager?.featureDetail != null))
			this.domainItemDetailsHeader = if (hasFormManager) {
				DomainItemDetailHeader(formManager!!, false, false, headerCollapseCallBack)
			} else {
				null
			}
		headerDetailsPane = this.domainItemDetailsHeader?.
		buildNode(BuildContext()) as? BorderPane
		// Binding managed to visible lets the map take the header's space whenever the header is
		// hidden, as result displays do.
		headerDetailsPane?.managedProperty()?.bind(headerDetailsPane?.visibleProperty())
		return headerDetailsPane ?: BorderPane()
	}
	//Domain Item header details end

    override fun onCreate() {
        super.onCreate()
        // The domain item page, its floating action button and the geodatabase status are set up
        // only when not fullscreen; the map container is built in every case.
        if (!fullscreen) {
            // Create domainItemsPage and add it to the left pane of the borderpane.
            domainItemsPage = DomainItemPage(
                DomainItemSelectHandler(this),
                { it, pri ->
                    toggleFloatingActionButtonVisibility()
                    // Cityworks classifications clear both toolbar badges; others split the total
                    // into priority and the rest, e.g. 12 items with 3 priority give 9 and 3.
                    val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)
                    if (classification != null && classification.isCityworksClassification) {
                        navigationToolbar.nonPriorityCount = 0
                        navigationToolbar.priorityCount = 0
                    } else {
                        navigationToolbar.nonPriorityCount = it - pri
                        navigationToolbar.priorityCount = pri
                    }
                    // Counts are fetched in the background, then the drawer, tabs and tab
                    // selection are refreshed on the FX thread; the classification tabs become
                    // visible again only when no search levels exist.
                    com.welvavex.common.Platform.getInstance().background {
                        MenuDrawerItemCell.classificationCounts = DomainItemListManager.getClassificationCounts()
                        (FxPlatform.getInstance() as FxPlatform).foreground(true) {
                            drawerClassificationList.items.setAll(menuDrawerItems)
                            drawerClassificationList.refresh()
                            loadTabDisplayItems(true)
                            classificationTabs.refreshTabSelection()
                            if (classification != null && classification.isCityworksClassification)
                                EventBus.getDefault().postSticky(UpdateTabColorEvent(State.getInstance().currentClassificationId))
                            if (searchResultLevels.isEmpty())
                                showClassificationTabs()
                        }
                    }
                },
                { domainItemListManager.loadWorkOrders(null) },
                { DomainItemListManager.setSelectedQueryId(it.queryId)
                    // Records which query is downloading, so postLoadWorkOrders accepts only that
                    // query's results.
                    domainItemListManager.downloadWorkActivitiesForQuery(it.queryId)
                }
            )

            (domainItemsPage?.root as StackPane).children?.add(creatingFloatingActionButton())
            (domainItemsPage?.root!! as Region).bindWidths(Navigator.stage.widthProperty(), 0.33, DOMAIN_ITEM_LIST_WIDTH)

            borderPane?.left = domainItemsPage?.root // Set the left pane of this screen

            // Deferred to the FX queue, so it runs after onCreate returns.
            Platform.runLater {
                GenerateGeodatabase.instance?.showCacheGenerationStartedPrompt()
            }

            // The status view exists only under this same condition, so its first status is set
            // here.
            if (CommonUtil.isCityworksWorkActivity()) {
                val overAllGeodatabaseGenerationStatus: GeodatabaseGenerationStatus = GenerateGeodatabase.instance?.overAllGeodatabaseGenerationStatus ?: GeodatabaseGenerationStatus.NotConfigured
                updateGeodatabaseCacheGenerationStatusView(overAllGeodatabaseGenerationStatus)
            }
        }

        val mapContainerPage = MapContainerPage()
        this.mapContainerPage = mapContainerPage

        // Get the root of mapContainerPage and add it to the center pane of borderpane.
        val mapContainerNode = mapContainerPage.buildNode(BuildContext())

        // With a form manager the map sits below the domain item detail header; without one it
        // sits alone. Nothing is placed when the screen has no border pane.
        if (formManager != null) {
            val screenBorderPane = borderPane
            if (screenBorderPane != null) {
                val headerAndMapPane = BorderPane().apply {
                    top = domainItemDetainsHeaderView()
                    center = mapContainerNode
                }
                screenBorderPane.center = headerAndMapPane
            }
        } else {
            val screenBorderPane = borderPane
            if (screenBorderPane != null) {
                val mapPane = BorderPane().apply {
                    center = mapContainerNode
                }
                screenBorderPane.center = mapPane
            }
        }

        // Returns before the bulk action listeners are attached when an asset detail or attached
        // images screen is the visible screen.
        if (Navigator.visibleScreen() is AssetDetailScreen || Navigator.visibleScreen() is AttachedImagesGridScreen) return
        if (domainItemsPage != null) {
            (domainItemsPage?.listView?.selectionModel?.let { m -> m as? DomainItemSelectionModel }
                    ?.let { u -> u.groupActionIndices }?.addListener(ListChangeListener {
                        // Runs on each change of the group-action selection: an empty selection
                        // closes the drawer, clears bulkActions and restores the primary bar;
                        // otherwise the count is updated, the drawer opened, and actions added or
                        // removed for the changed rows.
                        bulkActionDrawer.setSidePane(bulkActionBar.root)

                        if (it.list.size == 0) {
                            if (!bulkActionDrawer.isClosed) {
                                drawerStack.toggle(bulkActionDrawer, false)
                            }
                            bulkActions.clear()
                            presentPrimaryTopBar(defaultPrimaryTopBar)
                        } else {
                            bulkActionBar.count = it.list.size
                            if (bulkActionDrawer.isClosed)
                                drawerStack.toggle(bulkActionDrawer, true)
                            // Only the first change block of the event is read.
                            it.next()
                            if (it.wasAdded()) {
                                // addedSubList holds list indices, which are looked up in the
                                // domain item list to find each item and its actions.
                                for (i: Int in it.addedSubList) {
                                    with(domainItemsPage!!.listView.items[i] as DomainItemDisplayItem) {
                                        val domainId = this.id
                                        LogUtils.d("Selected Domain Item with id: $domainId")
                                        val domainItem = DomainItem.findById(domainId)
                                        addDomainItemActions(domainItem)
                                    }
                                }
                            } else if (it.wasRemoved()) {
                                // removed holds the indices of the deselected rows, looked up the
                                // same way to drop their actions.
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
                        domainItemsPage!!.listView.refresh()
                    }))

            // Keeps availableBulkActions equal to the intersection of every selected item's
            // actions. The first entry copies its list and later puts intersect with the new list;
            // a removal rebuilds the intersection from all remaining entries, e.g. {A,B,C}, {B,C}
            // and {C,D} give {C}, and removing {C,D} gives {B,C}.
            bulkActions.addListener(MapChangeListener { it ->
                if (it.wasAdded()) { // Here we add actions from domain Items
                    if (availableBulkActions.isEmpty() && it.map.size == 1) {
                        availableBulkActions.addAll(it.valueAdded)
                    } else {
                        val intersection: Set<ActionData> = availableBulkActions.intersect(it.valueAdded)
                        availableBulkActions.clear()
                        availableBulkActions.addAll(intersection)
                    }
                } else if (it.wasRemoved()) { // Here we remove actions from domain Items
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
                // The action button is active only while at least one action is shared by all
                // selected items.
                bulkActionBar.isActionActive = availableBulkActions.size > 0
                LogUtils.i("Available Bulk Actions count: ${availableBulkActions.size} after the change")
            })
        }
    }

    override fun onResume() {
        // A destroyed screen ignores resume entirely.
        if (destroyed) {
            return
        }
        super.onResume()
        // Points the shared map controller and the shared results list and node at this screen,
        // since all screens use the same instances.
        SharedScreen.mapViewController?.setMapScreen(this)
        SharedScreen.mapViewController?.setMapPage(mapContainerPage)
        mapContainerPage.onResume()
        SharedScreen.mapResultsList = mapResultsList
        SharedScreen.mapResultsNode = mapResultsNode
        SharedScreen.mapViewController?.viewWillAppear(true)

        // Sets the detail's highlight and domain item context on the shared state before the two
        // map states are reconciled below.
        if(formManager != null) {
            setDomainItemDetailMapState(formManager!!)
        }
        // The first resume applies the shared map manager's state to mapState; later resumes have
        // the manager load this screen's mapState.
        if (firstLoad) {
            mapState.apply(SharedScreen.mapViewController?.mapManager?.mapState)
            firstLoad = false
        } else {
            SharedScreen.mapViewController?.mapManager?.loadMapState(mapState, true, false, true)
        }
        // Reads the reconciled mapState, so it comes after the step above.
        toggleIdentifyFeaturesVisibility()
        SharedScreen.mapView.requestFocus()

        domainItemsPage?.let { d ->
            d.onResume()
        }
        if (this::navigationToolbar.isInitialized) {
            updateTriggerSyncActionState()
        }

        if (domainItemsPage != null) {
            // Cityworks uses the module name alone; otherwise a count is prefixed only when
            // exactly one classification exists and it has items, e.g. 5 items give "(5) " before
            // the module name.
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

        // AppScreen instances are skipped here and in onPause; every other screen registers on
        // each resume.
        if (this !is AppScreen) registerEventBus()
    }

    private fun toggleIdentifyFeaturesVisibility() {
        headerCollapseCallBack?.let { it() }
        // The identify tool is hidden only in a domain item context with no form manager.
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
            SharedScreen.mapViewController?.mapManager?.mapState?.let { mapState ->
                mapState.highlightFeature = formManager.featureDetail?.createFeatureListItem()
                mapState.workOrderType = domainItemDetail?.workOrderTypeId
                mapState.isDomainItemContext = true
                mapState.isAddChildWorkOrders = true
                // The header shows only while the compass is not visible.
                headerDetailsPane?.isVisible = mapState.isCompassVisible.not()
            }
        }
    }


    override fun onPause() {
        onPause(centerOnly = false)
        if (this !is AppScreen) unregisterEventBus()
    }

    override fun onPause(centerOnly: Boolean) {
        super.onPause()

        val mv = SharedScreen.mapViewController
        mv?.setMapScreen(null)
        // A failure while pausing the map page is logged, so the shared controller is still told
        // the view is disappearing.
        try {
            mapContainerPage.onPause()
        } catch (e: java.lang.Exception) {
            LogUtils.e("mapContainerPage.onPause() threw the exception!", e)
        }

        SharedScreen.mapViewController!!.viewWillDisappear(true)
        SharedScreen.mapViewController!!.viewDidDisappear(true)

        // centerOnly pauses the map but leaves the domain item page running.
        if (!centerOnly) {
            domainItemsPage?.onPause()
        }

        // The shared manager's state is applied to mapState so the next resume can hand it back to
        // the manager.
        mapState.apply(SharedScreen.mapViewController?.mapManager?.mapState)
    }


    override fun onDestroy() {
        // Clears and then destroys the shared map controller before the base class teardown.
        SharedScreen.mapViewController?.onClear()
        SharedScreen.mapViewController!!.onDestroy()


        statusBar?.onDestroy()

        super.onDestroy()
    }

    fun registerEventBus() {
        // Registration happens once per pairing, but the form manager is resumed on every call,
        // even when already subscribed.
        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true
        }

        // this ensures that any forms on the main map are also started
        formManager?.onResume(this)
    }

    fun unregisterEventBus() {
        // Unregistration happens once, but the form manager is paused on every call.
        if (subscribed) {
            EventBus.getDefault().unregister(this)
            subscribed = false
        }
        // this ensures that any forms on the main map are also stopped
        formManager?.onPause()
    }

    @Subscribe
    fun onSyncProgressEvent(syncProgress: SyncProgressEvent) {
        // Only events carrying a result refresh the status bar and the sync action.
        syncProgress.result?.let {
            statusBar?.updateSyncStatus()
            updateTriggerSyncActionState()
        }

    }

    /**
     * Removing and re-adding the secondary bar keeps it below the new primary bar. When not
     * fullscreen the tabs become visible only with no search levels, then are re-added last in the
     * stack.
     */
    protected fun presentPrimaryTopBar(bar: Node) {
        // remove overlay top bar
        topBarContainer.children.remove(primaryTopBar)

        topBarContainer.children.remove(secondaryTopBar)

        primaryTopBar = bar

        topBarContainer.children.add(primaryTopBar)

        secondaryTopBar?.let { topBarContainer.children.add(it) }

        if (!fullscreen) {

            if (searchResultLevels.isEmpty()) {
                showClassificationTabs()
            }

            presentClassificationTabs(classificationTabs.root)

        }
    }

    private fun presentClassificationTabs(tabPane: Node?) {
        // tabs are only shown when there is more than one to choose from
        if (tabDisplayItemList.isNotEmpty() && tabDisplayItemList.size > 1) {
            // Removing the old tab node first keeps the stack from holding two tab bars.
            topBarContainer.children.remove(classificationTabsBar)
            classificationTabsBar = tabPane
            topBarContainer.children.add(classificationTabsBar)
        }
    }

    private fun presentSecondaryTopBar(bar: Node?) {
        // The new bar goes to the end of the stack, after any tabs or progress bar already there.
        topBarContainer.children.remove(secondaryTopBar)
        secondaryTopBar = bar

        // add second top bar
        topBarContainer.children.add(secondaryTopBar)
    }

    internal fun dismissSecondaryTopBar() {
        topBarContainer.children.remove(secondaryTopBar)
        secondaryTopBar = null
    }

    private fun presentProgressBarOnTop(progressBar: Node?) {
        // On the next FX pulse, moves the bar to the last child of the top bar stack; removing it
        // first keeps it from being added twice.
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
     * Recomputes what the results list shows and the selected count; every toggle, push and pop
     * ends here.
     */
    internal fun refreshList() {
        when (dataItemsObservableList) {
            null -> {
                visibleDataItems = null
                SharedScreen.mapResultsList?.items?.clear()
                selectedItemsCount = 0
            }
            else -> {
                // Headers and address items always show; a cell shows only while its own section
                // header item is opened.
                visibleDataItems = dataItemsObservableList?.filter { it is SectionHeaderItem || (it is CellItem && it.sectionHeaderItem.isOpened) || it is AddressItem }
                SharedScreen.mapResultsList?.items?.setAll(visibleDataItems)

                /*
                 * 	Find count of selected items.  Need to filter on:
                 * 		- item is a CellItem and
                 * 		- it's parent sectionitem is selectable
                 * 		- it's selected
                 */

                val selectedItemsCount = dataItemsObservableList?.filter { it is CellItem && it.sectionHeaderItem.isItemSelectable && it.isItemSelected }?.size ?: 0
                // Assigning the property runs its setter, which updates the bars and drawers.
                this.selectedItemsCount = selectedItemsCount
            }
        }
    }

    private fun addDomainItemActions(domainItem: DomainItem) {

        // this is all that is needed since it potentially updates existing entry(if any)
        // or creates a new entry
        val actions = loadActions(domainItem)
        bulkActions.put(
            domainItem.getId(),
            actions
        )

    }

    private fun removeDomainItemActions(domainItem: DomainItem) {
        // this is all that is needed
        bulkActions.remove(domainItem.getId())
    }

    @Subscribe
    open fun onConfirm(confirmEvent: DialogConfirmEvent<*>) {
        // Only the discard-invalid-features confirmation is handled; its delivery is cancelled so
        // later subscribers do not get it, and the pair's a and b parts go to the map manager in
        // the background.
        when (confirmEvent.tag) {
            "CONFIRM_DISCARD_INVALID_FEATURES" -> {
                EventBus.getDefault().cancelEventDelivery(confirmEvent)
                val t = confirmEvent.arg as Pair<Long, LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem>>
                com.welvavex.common.Platform.getInstance().background {
                    SharedScreen.mapViewController?.mapManager?.postFilterChildDomainItemTypes(t.a.toLong(), t.b)
                }
            }
        }

    }

    @Subscribe
    fun onQueryDownloadCompleteEvent(event: QueryDownloadCompleteEvent) {
        com.welvavex.common.Platform.getInstance().foreground {
            // Marks the matching query item downloaded with its count (0 when unknown); only the
            // currently selected query also updates the manage button, reloads work orders and
            // shows a snack bar.
            var In = DomainItemPage.setQueriesDisplayItems().firstOrNull { it.queryId == event.queryId }
            if (In != null) {
                LogUtils.i("query download complete " + In.queryId)
                In.downloadStatus = CityworksQueriesDownloadStatus.Downloaded
                In.count = DomainItemPage.queryCountMap[In.queryId] ?: 0
                val queryId = event.queryId
                val selectedQueryId = DomainItemListManager.getSelectedQueryId()
                if (selectedQueryId != null && queryId == selectedQueryId) {
                    domainItemsPage?.setManageQueryButtonState(In)
                    domainItemListManager.loadWorkOrders(null)
                    borderPane?.let { CityworksSnackBar.show(it, getText(R.string.work_activity_downloaded_successfully), 1) }
                }

            }
        }
    }


    private fun loadActions(domainItem: DomainItem): List<ActionData> {

        // Returns a new list of the actions configured for the item's type and status, minus those
        // ActionVisibilityPredicate matches.
        val workOrderTypeId = domainItem.getWorkOrderTypeId()
        val workOrderStatusId = domainItem.getWorkOrderStatusId()

        val actionData = ConfigData.getActionsByWorkOrderTypeIdAndWorkOrderStatusId(workOrderTypeId, workOrderStatusId)

        val userActions = ArrayList<ActionData>()
        userActions.addAll(actionData)

        userActions.removeAll { ActionVisibilityPredicate(it) }

        return userActions
    }

    private fun searchForGISAssets() {
        // Cancels the prior asset search and queues a new one for the current module and text;
        // results return through onMapAssetSearchResults.
        cancelPreviousSearchTasks()

        assetSearchAsyncTask = FxMapAssetSearchAsyncTask(false, null, State.getInstance().currentModuleId, filterText)
        AssetSearchManager.getInstance().queueSearch(assetSearchAsyncTask!!, ::onMapAssetSearchResults)
    }

    private fun onMapAssetSearchResults(mapQueryTaskResult: MapQueryTaskResult) {
        // Results are dropped when the search type has changed since the query was queued.
        if (State.getInstance().getSearchType() == State.SearchType.ASSETS) {

            // Shown in three passes: the assets with an in-progress note, then merged with the
            // replica search results, then again once replica children are found.
            val assetItems = ArrayList(mapQueryTaskResult.featureListItems.values)
            val level1Map = groupByLayer(ArrayList(mapQueryTaskResult.featureListItems.values))

            Platform.runLater {


                headerDetailsPane?.setVisible(false)
                isGlobalSearch = false

                // clear the top bar for the map
                dismissSecondaryTopBar()
                restoreNavigationToolbarToDefault()


                // For the first pass, replica children are looked up here on the FX thread.
                val replicaMap = Replica.findReplicaItemsWithChildren(level1Map.values.flatten())
                _showSearchResults(level1Map, replicaMap, text(R.string.replica_search_in_progress, filterText))

            }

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


    @Subscribe(priority = 100) // Higher Priority, handle particular cases first
    fun onShowMapFeatureEvent(event: ShowMapFeatureEvent) {
        // A ShowMapScreen is pushed only when isolating a network from a screen that has a form
        // manager.
        if (event.mapState.isIsolateNetwork && formManager != null) {
            Navigator.push(ShowMapScreen())
        }
    }

    override fun showSearchResults(layerToFeatureListItems: IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>) {

        // Entry point for map query results: hides the header and any secondary bar, shows the
        // results with replica children, hides the tabs, then queries related features in the
        // background for Cityworks work activity.
        headerDetailsPane?.isVisible = false
        isGlobalSearch = false
        dismissSecondaryTopBar()
        restoreNavigationToolbarToDefault()

        val map = Replica.findReplicaItemsWithChildren(layerToFeatureListItems.values.flatten())

        _showSearchResults(layerToFeatureListItems, map)

        // No custom behaviors at this point
        hideClassificationTabs()

        lastUpdatedIndexForRelatedItems = 0
        if (CommonUtil.isCityworksWorkActivity()) {
            (CommonPlatform.getInstance() as FxPlatform).background {
                queryRelatedFeatures(layerToFeatureListItems.values.flatMap { it })
            }
        }
    }


    private fun _showSearchResults(layerToFeatureListItems: IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>,
                                   map: Map<FeatureListItem, ReplicaItem>?,
                                   showSearchInProgress: String? = null) {
        // Every result display starts here: the flat header/cell list becomes mapState's items,
        // the static cell callbacks are pointed at this list, the level stack is reset, and the
        // list becomes the root level.
        val rootDataItems = createSearchListCellItems(layerToFeatureListItems, map)
        dataItemsObservableList = FXCollections.observableArrayList(rootDataItems)

        deselectAll = {
            dataItemsObservableList?.forEach { it.isItemSelected = false }
            refreshList()
        }

        // Toggling a header flips its opened state and copies it onto each of its cells' own
        // header items, which refreshList checks; the cells are the itemCount entries right after
        // the index getSectionHeaderIndex returns.
        DataItemCell.onToggleOpened = { dataItem ->
            dataItem.isOpened = !dataItem.isOpened

            // Find the index of this datum in the list ModelList\data so hidden items can be hidden/shown too
            var headerItemIndex = 0
            headerItemIndex = getSectionHeaderIndex(dataItem, headerItemIndex)

            // Set all child section items in this category the same opened state
            for (i in headerItemIndex + 1..headerItemIndex + dataItem.itemCount) {
                val dataItemPlus = dataItemsObservableList?.get(i)
                if (dataItemPlus is CellItem) {
                    val sectionHeaderItem = dataItemPlus.sectionHeaderItem
                    sectionHeaderItem?.isOpened = dataItem.isOpened
                }
            }

            refreshList()
        }

        // Toggling a header's selection sets each of its cells to match, e.g. a header at index 4
        // with 2 cells updates indices 5 and 6.
        DataItemCell.onToggleSelected = { dataItem ->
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

        // The argument is a cell's own header item; it ends up selected only when every cell
        // sharing it is selected, and updateSectionHeaderSelection then recomputes the list header
        // found for it.
        FeatureListItemNode.onUpdateSelected = { cellItem ->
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
                dataItem is CellItem && dataItem.sectionHeaderItem == cellItem
            }!!

            val siblingsCount = siblings.size
            val selectedCount = siblings.count { cellItem -> cellItem.isItemSelected }

            cellItem.isItemSelected = selectedCount == siblingsCount
            updateSectionHeaderSelection(selectedSectionHeader, cellItem)

            refreshList()
        }

        // Opening a replica pushes a level of its non-null children, each under the tapped cell's
        // own header item and with the parent's geometry; a missing title becomes the text "null".
        FeatureListItemNode.onOpenReplicaItem = { cellItem ->
            val replicaListItem = cellItem.featureListItem as ReplicaListItem
            val replicaItem = replicaListItem.replicaItem
            val replicaChildren = replicaListItem.replicaItem.findChildren()
            val children = replicaChildren.values.filterNotNull().map { child -> CellItem(cellItem.sectionHeaderItem, ReplicaListItem(child, replicaListItem.geometry), false) }
            pushSearchResultLevel(replicaItem.displayText2 ?: "null",
                    FXCollections.observableList(children))
        }

        // Opening related features groups them by layer, with unlayered ones under a local
        // placeholder, pushes them as a new level, and starts a related-feature query for that
        // level.
        FeatureListItemNode.onOpenRelatedItem = { cellItem ->
            val relatedFeaturesOfFeature = cellItem.relatedFeatures ?: emptyList()
            val replicaItemMapLayerPlaceholder = MapLayer()
            replicaItemMapLayerPlaceholder.label = getText(R.string.search_result_replica_section_title)
            val mapToItems = MapManager.groupByLayer(relatedFeaturesOfFeature, replicaItemMapLayerPlaceholder)
            val children = createSearchListCellItems(mapToItems, null)
            pushSearchResultLevel(cellItem.featureListItem?.displayText ?: "null", FXCollections.observableList(children))
            lastUpdatedIndexForRelatedItems = 0

            (CommonPlatform.getInstance() as FxPlatform).background {
                queryRelatedFeatures(relatedFeaturesOfFeature)
            }
        }

        deselectAll = {
            dataItemsObservableList?.forEach { it.isItemSelected = false }
            refreshList()
        }

        // Earlier drill-down levels and breadcrumbs are dropped; the new list becomes the only
        // level.
        searchResultLevels.clear()
        breadcrumbBar.items = emptyList()

        // A message gives the in-progress label layout space with that text; null takes the space
        // away.
        if (showSearchInProgress != null) {
            SharedScreen.mapResultsSearchInProgress?.text = showSearchInProgress
            SharedScreen.mapResultsSearchInProgress?.isManaged = true
        }
        else SharedScreen.mapResultsSearchInProgress?.isManaged = false

        borderPane?.left = SharedScreen.mapResultsNode
        headerDetailsPane?.isVisible = false    // Hide the details pane for now

        // Pushing also sets totalItemCount and runs refreshList, which updates the bars.
        pushSearchResultLevel("Root", dataItemsObservableList!!)
    }


    /**
     * Shows the progress bar and asks FxRelatedFeatureSearchManager for related features; its
     * callback may run several times, attaching results to cells by their featureListItem and
     * refreshing on the final update and on early ones.
     */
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
                            // Only cells whose feature is a key in this update are touched; a null
                            // or empty list marks the cell as having none.
                            dataItem.hasRelatedFeatures = relatedFeatures.isNotEmpty() && !relatedFeatures[listItem].isNullOrEmpty()
                            val relatedFeatureListItems: List<RelatedFeatureListItem> = relatedFeatures[listItem]?.map {
                                // Related items without their own geometry take the parent
                                // feature's.
                                RelatedFeatureListItem(it, it.geometry ?: listItem?.geometry)
                            } ?: emptyList()
                            dataItem.relatedFeatures = relatedFeatureListItems
                        }
                    }
                    listIndex = index
                }

                // listIndex ends at the list's last index, so once a list longer than 11 entries
                // has had one pass only the final update refreshes; e.g. a 30-entry list refreshes
                // on the first callback (index 0), then the index becomes 29.
                if (isFinalUpdate || lastUpdatedIndexForRelatedItems <= 10) {
                    Platform.runLater {
                        SharedScreen.mapResultsList?.refresh()

                        if (isFinalUpdate) {
                            // The final update re-filters the list and removes the progress bar.
                            refreshList()
                            dismissProgressBarOnTop()
                        }
                    }
                }
                lastUpdatedIndexForRelatedItems = listIndex
            }
        }

    }

    /**
     * Produces, per layer in map order, one header followed by that layer's features sorted by
     * display text. Each cell also points at a per-feature header item holding its selectable and
     * selected state; features sharing a display text share one such item, the last one written.
     */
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
                // Pre-selection comes from the layer's search selection, only for selectable
                // features and never for asset searches.
                if (featureListItem.featureInfo != null && State.getInstance().searchType !== State.SearchType.ASSETS) {
                    isSelected = isSelectable && featureListItem.featureInfo.mapLayerSelection.isSearchSelected()
                }
                val sectionHeaderItem = SectionHeaderItem(mapLayer.label, featureListItems.size, true, isSelectable, isSelected)
                sectionHeaderMap[featureListItem.displayText] = sectionHeaderItem
            }

            //Check if none of the feature items under the section header are selectable.
            val allFeatureItemsUnSelectable = doesAllItemsMatch(sectionHeaderMap, true, false)
            //Check if all the feature items under the section header are selected.
            var allFeatureItemsSelected = doesAllItemsMatch(sectionHeaderMap, false, true)

            // In the mixed case the header counts as selected when every selectable feature is
            // selected, e.g. 3 selectable of 4, all selected, gives true.
            if (!allFeatureItemsUnSelectable && !allFeatureItemsSelected) {
                val shItems = sectionHeaderMap.values
                val selectableFeatureItems = shItems.filter { it.isItemSelectable }
                allFeatureItemsSelected = selectableFeatureItems.all { it.isItemSelected }
            }

            //Now create the SectionHeaderItem
            val sectionHeaderItem = SectionHeaderItem(mapLayer.label, featureListItems.size, true, !allFeatureItemsUnSelectable, allFeatureItemsSelected)
            var cellIItems = arrayListOf<DataItem>()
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
                    // A cell starts selected only when its own header item is both selectable and
                    // selected.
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
        // Sets the list header's flag to whether all cells after it in selectable sections are
        // selected, reading the passed item's itemCount entries; e.g. a header at index 4 with
        // itemCount 3 checks indices 5 to 7, and no matching cells give true.
        selectedSectionHeader?.let {
            //Get All the CellItems Under this section header and check if all cell items selected.
            val selectedHeaderAndFeaturesList = arrayListOf<DataItem>()

            val dataItemsSectionHeaderIndex = dataItemsObservableList?.indexOf(it)
            if (dataItemsSectionHeaderIndex != null && dataItemsSectionHeaderIndex >= 0) {
                //Get CellItems Under This Sectionheader
                val selectedHeaderAndFeaturesIndex = (dataItemsSectionHeaderIndex + sectionHeaderItem.itemCount)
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

    private fun getSectionHeaderIndex(sectionHeaderItem: SectionHeaderItem, index: Int): Int {
        // Adds 1 plus itemCount for each header before the target, so headers A (3 items) then B
        // give 4 for B, its index in the full list A, a1, a2, a3, B; a missing target yields the
        // position after the last header's cells.
        var hindex = index
        val mapResultsList = SharedScreen.mapResultsList!!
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
        // Tests one flag on every per-feature header item: selectability when
        // matchAgainstSelectable, otherwise selection; an empty map gives true.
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
        // Results exist only when State holds a non-empty list under exactly this filterText.
        var isDisplaySearchResults = false
        if (State.getInstance().locationSearchResults.get(filterText) != null) {
            if (State.getInstance().locationSearchResults.get(filterText)?.isEmpty() != true) {
                isDisplaySearchResults = true
            }
        }
        if (isDisplaySearchResults) {
            // The address header is neither selectable nor selected.
            val sectionHeaderItem = SectionHeaderItem(getText(R.string.search_type_address), State.getInstance().locationSearchResults.get(filterText)!!.size, true, false, false)
            val dataItems = arrayListOf<DataItem>()
            dataItems.add(sectionHeaderItem)
            val addressItems = State.getInstance().locationSearchResults.get(filterText)!!.map { result ->
                val geocodeResult = result as GeocodeResult
                var addressText = geocodeResult.label
                // The geocoder's LongLabel attribute, when present, replaces the short label.
                if ((geocodeResult.attributes != null) && (geocodeResult.attributes["LongLabel"] != null)) {
                    addressText = geocodeResult.attributes["LongLabel"] as String
                }
                val geometry = geocodeResult.displayLocation
                AddressItem(sectionHeaderItem, addressText, FxMapGeometry(geometry))
            }
            dataItems.addAll(addressItems)
            val searchResultDataItems = FXCollections.observableArrayList<DataItem>(dataItems)
            dataItemsObservableList = searchResultDataItems
            deselectAll = { dataItemsObservableList?.forEach { it.isItemSelected = false } }
            searchResultLevels.clear()
            breadcrumbBar.items = emptyList()
            // The level push runs on the FX queue, after the list and levels have been reset.
            Platform.runLater {
                // set visibility of stuff
                SharedScreen.mapResultsSearchInProgress?.let { it.isManaged = false }
                borderPane?.let {
                    it.left = SharedScreen.mapResultsNode as Node  }
                pushSearchResultLevel("Root", dataItemsObservableList!!)
            }
        } else {
            Platform.runLater {
                borderPane?.let { it.left = makeStatusLabel(getText(R.string.er_no_location_title)) }
                SharedScreen.mapResultsSearchInProgress?.let { it.isManaged = true }
            }
        }

    }

     fun dismissSearchResults() {
        // Returns the left pane to the domain item list (nothing when fullscreen), restores the
        // primary bar, clears the levels and search type, and clears map highlights and drawn
        // graphics.
        headerDetailsPane?.isVisible = true
        drawerStack.toggle(selectionDrawer, false)
        presentPrimaryTopBar(defaultPrimaryTopBar)
        searchResultLevels.clear()
        breadcrumbBar.items = emptyList()
        borderPane?.left = if (fullscreen) null else domainItemsPage?.root

        //Reset selected search type
        State.getInstance().setSearchType(null)

        //Reset highlight's on dismiss of search results.
        SharedScreen.mapViewController?.onClear()
        SharedScreen.mapViewController?.drawingLayer?.graphics?.clear()
    }

    private fun restoreNavigationToolbarToDefault()
    {
        // Undoes the search look: toolbar colour back, the search style removed, the search action
        // shown again, and the menu shown and back button hidden only while the search type bar is
        // visible and a domain item page exists. Only a BorderPane bar whose three sides are
        // HBoxes is restyled.
        if (defaultPrimaryTopBar is BorderPane)
        {
            val toolbarColor = getNavToolBarBackgroundColor()
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).left as HBox,toolbarColor)
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).center as HBox,toolbarColor)
            setBackgroundColor((defaultPrimaryTopBar as BorderPane).right as HBox, toolbarColor)

            for (nodes in ((defaultPrimaryTopBar as BorderPane).left as HBox).children)
            {
                if(nodes is RaisedButton)
                {
                     if (nodes.id == "menuButton") {
                        if (searchBar.searchTypeBar.isVisible && domainItemsPage != null) {
                            nodes.isVisible = true
                        }
                    }
                    else if (nodes.id == "backButton") {
                        if (searchBar.searchTypeBar.isVisible && domainItemsPage != null) {
                            nodes.isVisible = false
                        }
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
        // Recolours the primary bar's three sections with the search bar colour, swaps the menu
        // button for a styled back button, and hides the search action and the classification
        // tabs.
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
        totalItemCount = dataItemsObservableList?.filter { dataItem -> ((dataItem is CellItem) || (dataItem is AddressItem)) }?.size ?: 0

        // In add-assets mode every pushed item starts deselected.
        if(mapState.isAddAssets) for(dataItem in dataItems) dataItem.isItemSelected = false

        searchResultLevels.add(SearchResultLevel(title, dataItems))
        // The breadcrumb bar appears once there are two or more levels, e.g. the root plus one
        // drill-down.
        if (searchResultLevels.size > 1) {
            breadcrumbBar.items = searchResultLevels.map { it.title }
            presentSecondaryTopBar(breadcrumbBar.root)
        }
        refreshList()
    }

    private fun popSearchResultLevel() {
        popToSearchResultLevel(searchResultLevels.count() - 2)
    }

    internal fun popToSearchResultLevel(index: Int) {
        if (searchResultLevels.count() > 0) {
            // Keeps levels 0 to index, e.g. 4 levels and index 1 drop 2, leaving the root and the
            // first drill-down, whose items become current.
            val countToDrop = searchResultLevels.count() - (index + 1)
            searchResultLevels = arrayListOf<SearchResultLevel>().apply {
                addAll(searchResultLevels.dropLast(countToDrop))
            }
            dataItemsObservableList = searchResultLevels.last().dataItems.toObservableList()
            totalItemCount = dataItemsObservableList?.filterIsInstance<CellItem>()?.size ?: 0

            updateAfterSearchResultLevelPop() // may have popped last crumb

            // Related features are queried off the FX thread for cells of the restored level with
            // none loaded yet, unless a related search is already running.
            CoroutineScope(Dispatchers.IO).launch {
                if (CommonUtil.isCityworksWorkActivity() && !FxRelatedFeatureSearchManager.isSearchInProgress()
                ) {
                    //Query related features of the cell items that have none loaded yet
                    val notDownloadedItems: List<FeatureListItem> = dataItemsObservableList?.filterIsInstance<CellItem>()
                        ?.filter { it.relatedFeatures == null }
                        ?.mapNotNull { it.featureListItem }
                        ?: emptyList()
                    LogUtils.i("RelatedFeatureSearch Task resuming with notDownloadedItems " + notDownloadedItems.size)
                    queryRelatedFeatures(notDownloadedItems)
                }
            }
        }
    }

    private fun updateAfterSearchResultLevelPop() {
        // Back at the root the breadcrumb goes away; a global search gets its search bar back.
        if(searchResultLevels.size <= 1) {
            breadcrumbBar.items = emptyList()
            dismissSecondaryTopBar()
            //Restore toolbar
            restoreNavigationToolbarToDefault()
            if(isGlobalSearch) {
                presentSecondaryTopBar(searchBar.root)
                updateNavigationToolbarToSearch()
            }
        }
        if (searchResultLevels.size > 0)
            breadcrumbBar.items = searchResultLevels.map { it.title }
        refreshList()
    }


    override fun _buildNode(context: BuildContext): Node {
        // Assigns the drawer stack and top bar container that most other methods use; a new
        // BorderPane with the top bar stack and a status bar is the stack's content, and the stack
        // is the returned root.
        val drawersStack = JFXDrawersStack().apply {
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

            drawersStack.content = this
        }
        return drawersStack
    }

    private fun setGlobalSearch(globalSearch: Boolean) {
        isGlobalSearch = globalSearch
        // Starting a global search reloads work orders; the results arrive through
        // postLoadWorkOrders.
        if(isGlobalSearch)
            domainItemListManager.loadWorkOrders(null)

        replicaItemMapLayerPlaceholder.label = getText(R.string.search_result_replica_section_title)
    }

    private fun postLoadWorkorders(domainItems: List<DomainItemListItem>) {
        // Keeps items that pass their classification's parent filter, text-filters them through
        // the adapter and groups the survivors by layer; an empty result shows the no-results
        // label.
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
        val domainItemResults = baseDomainItemListAdapter.createFilteredItemList().filterNotNull()
        val mapDomainItems = groupByLayer(domainItemResults)
        Platform.runLater {
            LogUtils.i("Showing domain item search results for filter: $filterText")
            if (mapDomainItems.isNotEmpty()) {
                _showSearchResults(mapDomainItems, null, null)
            } else {
                Platform.runLater {
                    borderPane?.left = makeStatusLabel(getText(R.string.er_map_query_no_results_title))
                    SharedScreen.mapResultsSearchInProgress?.isManaged = true
                }
            }
        }
    }

    // Constructing IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> by grouping the list of FeatureListItem based on MapLayer.
    private fun groupByLayer(featureListItems: List<FeatureListItem>): IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> {
        replicaItemMapLayerPlaceholder.label = getText(R.string.search_result_replica_section_title)
        val groupByLayerResults = IndexedLinkedHashMap<MapLayer, List<FeatureListItem>>()
        for (featureListItem in featureListItems) {
            //Exception is for replica item, featureListItem may have null featureInfo.
            val mapLayer = if (featureListItem.featureInfo == null)
                replicaItemMapLayerPlaceholder
            else featureListItem.featureInfo.mapLayerSelection.mapLayer

            // Each layer's list is created here as an ArrayList and appended in input order.
            if (groupByLayerResults.containsKey(mapLayer)) {
                (groupByLayerResults[mapLayer]!! as ArrayList<FeatureListItem>).add(featureListItem)
            } else {
                groupByLayerResults[mapLayer] = arrayListOf(featureListItem)
            }
        }
        return groupByLayerResults
    }

    private fun getReplicaItemChildren(replicaItem: ReplicaItem, geometry: MapGeometry): List<ReplicaListItem> =
        replicaItem.findChildren().map { it.value }.filterNotNull().map { ReplicaListItem(it, geometry) }

    private fun searchForLocation() {
        cancelPreviousSearchTasks()

        // Cached geocode results for the text are shown at once; otherwise a background geocode
        // reports to AddressSearchResultsHandler. Empty text also goes to
        // showAddressSearchResults, which then shows the no-location label.
        if (State.getInstance().searchType == State.SearchType.ADDRESS) {
            val locationSearchResults = State.getInstance().locationSearchResults[filterText] as ArrayList<*>?
            if (filterText.isNotEmpty() && locationSearchResults == null) { // Search for non-empty string.
                Platform.runLater {
                    SharedScreen.mapResultsSearchInProgress?.text = text(R.string.replica_search_in_progress, filterText)
                    SharedScreen.mapResultsSearchInProgress?.isManaged = true
                }

                (com.welvavex.common.Platform.getInstance() as FxPlatform).background {
                    FxLocationSearch.getGeocodeResults(filterText, mapState.spatialReference, AddressSearchResultsHandler(this@BaseMapScreen))
                }
            } else {
                showAddressSearchResults()
            }
        } else if (State.getInstance().searchType == State.SearchType.ASSETS) {
            assetSearchAsyncTask = FxMapAssetSearchAsyncTask(false, null,
                    State.getInstance().currentModuleId, filterText)
            AssetSearchManager.getInstance().queueSearch(assetSearchAsyncTask) { onMapAssetSearchResults(it) }
        }
    }

    private fun cancelPreviousSearchTasks() {
        // Also takes the in-progress label's layout space away.
        assetSearchAsyncTask?.cancel(true)
        SharedScreen.mapResultsSearchInProgress?.isManaged = false
    }

    @Subscribe(sticky = true)
    open fun onWebMapRefreshEvent(event: WebMapRefreshEvent?) {
        // Sticky events are delivered again on each registration, which happens on every resume,
        // so it is removed on receipt; only a web map manager is refreshed.
        EventBus.getDefault().removeStickyEvent(event)

        com.welvavex.common.Platform.getInstance().background {
            if (SharedScreen.mapViewController?.mapManager is FxWebMapManager) {
                (SharedScreen.mapViewController?.mapManager as FxWebMapManager).refreshMap()
            }
        }
    }

    @Subscribe(sticky = true)
    fun onGenerateGeodatabaseCompleteEvent(event: GenerateGeodatabaseCompleteEvent) {
        // Removed on receipt for the same reason as the web map refresh event.
        EventBus.getDefault().removeStickyEvent(event)
        val currentClassifications = DomainItemClassification.get(State.getInstance().currentClassificationId)
        //If current classification is not Cityworks, no need to update local GDB status information view
        if (currentClassifications != null && currentClassifications.isCityworksClassification) {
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
        // Maps each status to an icon under General at @1x and a message; the FX update does
        // nothing when the status view was never built.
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
        if (cacheStatusMessage.isNotEmpty() && cacheStatusIcon.isNotEmpty()) {
            Platform.runLater {
                geoDatabaseGenerationStatusImage?.image = Image(cacheStatusIcon.imageUrl("General", "@1x"))
                geoDatabaseGenerationStatusLabel?.text = cacheStatusMessage
            }
        }
    }

    fun dismissSearchBar() {
        // Clears the text and search, restores the default toolbar and tabs, and resets the title
        // to the module form.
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
        // Round 48-pixel button at the bottom right of the list stack; visible and managed only
        // while showFloatingActionButton is true.
        val raisedButton = RaisedButton().apply {
            StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
            StackPane.setMargin(this, Insets(0.0, 20.0, 30.0, 0.0))
            prefHeight = 48.0
            prefWidth = 48.0
            alignment = Pos.CENTER
            visibleProperty().bind(showFloatingActionButton)
            managedProperty().bind(visibleProperty())
            background = Background(BackgroundFill(Paint.valueOf("1976d2"), CornerRadii(24.0), Insets.EMPTY))
            graphic = Icon(Icons.add, "24", Colors.white)
            setOnAction { onCreatingFloatingActionButtonClicked(this@BaseMapScreen, it) }
        }
        return raisedButton
    }

    private fun createCityworksActivity(classification: DomainItemClassification, createDomainItem: (id: Long?) -> Unit) {
        // The template picker flow calls createDomainItem with the chosen type id, or null.
        val templatePickerDialog = TemplatePickerDialog.instance
        val templatePicker = BaseMapScreenTemplatePicker(templatePickerDialog)
        templatePicker.showCityworksCreateActivityFlow(classification, createDomainItem)
    }


    @Subscribe(sticky = true)
    open fun onWorkOrdersUpdatedEvent(event: WorkOrdersUpdatedEvent) {
        val classification = DomainItemClassification.get((State.getInstance().currentClassificationId))
        // Refreshes the header only with a form manager and one of: a read-only form whose item
        // this event changed since the last refresh; any feature detail under a Telog RTU
        // classification; a read-only detail under a Cityworks classification. The menu indicator
        // updates for every event.
        if (formManager != null && (formManager.isReadOnly
                        && formManager.featureDetail != null
                        && event.isModifiedSince(lastRefreshNanos)
                        && event.workOrderId == formManager.featureDetail!!.id
                || formManager.featureDetail != null
                        && classification != null && classification.isTelogRTUClassification
                || formManager.isReadOnly
                        && formManager.featureDetail != null
                        && DomainItemClassification.get(State.getInstance().currentClassificationId).isCityworksClassification)) {
            LogUtils.i("BaseMapScreen.onWorkOrdersUpdatedEvent() -> refreshing the list")
            lastRefreshNanos = System.nanoTime()
            refreshDomainItemHeader()
        }

        updateMenuButton()
    }

    @Subscribe
    open fun onMultipleDraftInspectionsCreatedEvent(event: MultipleDraftInspectionsCreatedEvent) {
        // Pops back to AppScreen, running this screen's dismissSearchResults as it goes.
        Platform.runLater {
            LogUtils.i("Launching AppScreen With Draft Inspections")
            Navigator.popTo(AppScreen::class.java) { dismissSearchResults() }
        }
    }

    @Subscribe(sticky = true)
    open fun onChildWorkOrdersSelectedEvent(event: ChildWorkOrdersSelectedEvent) {
        // In a domain item context, refreshes the header, leaves search and shows a toast
        // pluralised on selectedItemsCount; a new work order also drops the secondary bar.
        if (mapState.isDomainItemContext) {
            refreshDomainItemHeader()
            dismissSearchResults()
            restoreNavigationToolbarToDefault()
            (FxPlatform.getInstance() as FxPlatform).showToast((FxPlatform.getInstance() as FxPlatform).getQuantityString(R.plurals.message_items_added, selectedItemsCount, selectedItemsCount), Toast.LENGTH_LONG)
        }

        if (secondaryTopBar != null && event.isCreateNewWorkOrder) {
            dismissSecondaryTopBar()
        }
    }

    internal fun refreshDomainItemHeader() {
        // Also resets the toolbar actions.
        domainItemDetailsHeader?.refreshDomainItemDetailsHeader(false)
        updateTriggerSyncActionState()
    }

    private fun updateMenuButton() {
        (FxPlatform.getInstance() as FxPlatform).foreground {
            if (::navigationToolbar.isInitialized) {
                // Runs on the FX thread and does nothing before the toolbar exists.
                navigationToolbar.showOtherAppsWorkOrderIndicator = State.getInstance().showOtherAppsWorkOrderIndicator()
            }
        }
    }

    @Subscribe(sticky = true)
    open fun onCreateOrEditFormEvent(event: CreateOrEditFormEvent) {
        formManager?.onCreateOrEditFormEvent(event)
    }

    private fun updateTriggerSyncActionState() {
        (FxPlatform.getInstance() as FxPlatform).foreground {
            if (::navigationToolbar.isInitialized) {
                // Resets the actions to search, basemap and sync, on the FX thread.
                navigationToolbar.actions = listOf(searchActionItem, basemapActionItem, ActionsConfig.triggerSyncActionItem)
            }
        }
    }

    private fun showClassificationTabs() {
        classificationTabs.root.isVisible = true
    }

    private fun hideClassificationTabs() {
        classificationTabs.root.isVisible = false
    }

    private fun updateNavigationBarTitle(showClassificationTitle: Boolean) {
        // With three classifications and 4 items in the current one, true gives "(4)
        // classification name" and false the module name; with one classification both give "(4)
        // module name". Zero items never adds a count; fullscreen skips it.
        if (!fullscreen) {
            val currentClassificationId = State.getInstance().currentClassificationId
            DomainItemClassification.findById(false, currentClassificationId)?.let { classification ->
                val classificationTitle = classification.classificationAliasName

                val counts = DomainItemListManager.getClassificationCounts()
                val classificationCounts = counts[classification.id] ?: 0

                val moduleId = State.getInstance().currentModuleId
                val moduleTitle = Module.get(moduleId).description

                // Display the title for classification if selected, unless there is just one type of classification
                var navBarTitle = when {
                    showClassificationTitle -> if (counts.size == 1) moduleTitle else classificationTitle
                    else -> moduleTitle
                }

                // Display the domain item count for classification if selected or when there is just one type of classification
                navBarTitle = when {
                    classificationCounts > 0 -> when {
                        showClassificationTitle || counts.size == 1 -> "($classificationCounts) $navBarTitle"
                        else -> navBarTitle
                    }
                    else -> navBarTitle
                }

                EventBus.getDefault().postSticky(UpdateTitleEvent(navBarTitle, TitleType.FeatureTitleWithDomainItemCounts))
            }
        }
    }


    private fun getCityworksCreateActionItems(filteredFeatures: List<FeatureListItem>?): List<ActionItem> {
        val classifications = DomainItemClassification.getByModuleId(State.getInstance().currentModuleId).values

        // Two popup actions, inspection and work order, each starting the create flow with the
        // module's first classification of that kind (null if none); a module without
        // classifications gives an empty list.
        return if (classifications.isEmpty()) {
            ArrayList()
        } else {
            mutableListOf<ActionItem>(
                    ActionItem(null, R.string.inspection, Image(imageUrl("menu_add_work_order_black", "Menu")), false, { startCreateActivityFlow(classifications.firstOrNull { it.isCityworksInspectionClassification }?.id, filteredFeatures) }),
                    ActionItem(null, R.string.work_order, Image(imageUrl("menu_add_work_order_black", "Menu")), false, { startCreateActivityFlow(classifications.firstOrNull { it.isCityworksWorkOrderClassification }?.id, filteredFeatures) }))
        }
    }

    /**
     * Will start the create activity flow based on the given user selected [classificationId].
     *
     * @param classificationId the classification id of the user selected activity type
     * @param filteredFeatures the features passed on to the newly created activity
     */
    internal fun startCreateActivityFlow(classificationId: Long?, filteredFeatures: List<FeatureListItem>?) {
        // The filtered template picker, then the chosen type and the features go on to MapManager.
        CommonUtil.createActivityByAssetWorkorderType(null, classificationId, filteredFeatures ?: emptyList(), {
            // The loaded list is treated as Long-valued pick items, reloaded into the shared
            // dialog and shown.
            @Suppress("UNCHECKED_CAST")
            TemplatePickerDialog.instance.apply { reloadData(it as MutableList<PickListItem<Long>>, AssetTemplatePage.FILTERED_TEMPLATE) }.show()
        }, WorkOrderTypeSelectionHandler)
    }
}

/**
 * Copies into a new observable list, so later changes to the result do not reach the source list.
 */
fun <T> List<T>.toObservableList(): ObservableList<T> =FXCollections.observableArrayList(this)
