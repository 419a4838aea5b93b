package com.welvavex.unity.ui.appscreen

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
import javafx.collections.ObservableMap
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import kotlin.jvm.JvmField

/**
 * Open so that subclasses can build on the shared map screen state declared here.
 */
open class BaseMapScreen :
    Screen(),
    IMapScreen {
    companion object {
        @JvmField
        var isGeoDatabaseLayersAdded = SimpleBooleanProperty(true)

        /**
         * As a const val, this string is inlined at every use site, so changing it needs callers
         * to be recompiled.
         */
        const val TAG_DOWNLOAD_WORK_ACTIVITIES = "DOWNLOAD_WORK_ACTIVITIES"

        /**
         * Kept as Double because JavaFX layout widths are Double values.
         */
        const val DOMAIN_ITEM_LIST_WIDTH = 380.0
    }

    private var fullscreen = false
    private var formManager: FxFormManager? = null
    private var geoDatabaseGenerationStatusImage: ImageView? = null

    private var geoDatabaseGenerationStatusLabel: Label? = null
    protected lateinit var navigationToolbar: NavigationToolbar
    private lateinit var drawerClassificationList: JFXListView<MenuDrawerItem>
    private lateinit var menuDrawerItems: List<MenuDrawerItem>

    // The following items make up a 'default' app bar
    protected lateinit var topBarContainer: VBox
    private var primaryTopBar: Node? = null
    /**
     * Internal, so code elsewhere in this module can swap or read the secondary bar directly. A
     * null value means there is no such bar.
     */
    internal var secondaryTopBar: Node? = null
    private var classificationTabsBar: Node? = null
    private var horizontalProgressbar: Node? = null

    private lateinit var mapState: MapState
    private lateinit var showFloatingActionButton: SimpleBooleanProperty
    protected lateinit var mapContainerPage: MapContainerPage // Contains all the map elements
    private var domainItemsPage: DomainItemPage? = null
    private lateinit var deselectAll: () -> Unit
    protected lateinit var defaultPrimaryTopBar: Node
    private lateinit var resultsBar: ResultsBar
    private lateinit var selectedBar: SelectedBar
    private lateinit var bulkActionBar: BulkActionBar
    private lateinit var breadcrumbBar: BreadcrumbBar
    /**
     * This is public and lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawerStack: JFXDrawersStack
    private var statusBar: StatusBar? = null
    private var subscribed = false
    /**
     * Starts at zero, the first list index.
     */
    private var lastUpdatedIndexForRelatedItems = 0

    private var assetSearchAsyncTask: FxMapAssetSearchAsyncTask? = null
    private lateinit var selectionDrawer: JFXDrawer
    private lateinit var bulkActionDrawer: JFXDrawer
    private lateinit var menuDrawer: JFXDrawer
    private var visibleDataItems: List<DataItem>? = null
    private var totalItemCount = 0
    private var selectedItemsCount = 0
    private lateinit var searchBar: SearchBar
    private lateinit var classificationTabs: FxClassificationTabs
    private lateinit var tabDisplayItemList: ObservableList<FxTabDisplayItem>
    private lateinit var mapResultsList: JFXListView<DataItem>
    private lateinit var mapResultsNode: BorderPane
    private lateinit var searchResultLevels: ArrayList<SearchResultLevel>
    private var isGlobalSearch = false
    /**
     * It is internal and lateinit, so it has no empty default, and any read before the first
     * assignment throws.
     */
    internal lateinit var filterText: String
    private lateinit var replicaItemMapLayerPlaceholder: MapLayer

    // Action items
    private lateinit var searchActionItem: ActionItem
    private lateinit var basemapActionItem: ActionItem
    private lateinit var showMapActionItem: ActionItem
    private lateinit var settingsActionItem: ActionItem
    private lateinit var updateVehicleCrew: ActionItem
    private lateinit var restoreNotificationsActionItem: ActionItem
    private lateinit var selectLayersActionItem: ActionItem
    private lateinit var selectAllActionItem: ActionItem
    private lateinit var logoutActionItem: ActionItem

    private var firstLoad = false

    /**
     * Long because nanosecond counts pass the Int range after about 2.1 seconds (2^31 ns), so an
     * Int would wrap almost at once.
     */
    private var lastRefreshNanos: Long = 0

    // -------- Bulk action bar -----------
    private lateinit var bulkActionsMap: MutableMap<Long, List<ActionData>>
    /**
     * This map is observable, so listeners can react when the bulk actions change.
     */
    private lateinit var bulkActions: ObservableMap<Long, List<ActionData>>
    private lateinit var availableBulkActions: List<ActionData>

    private var domainItemDetailsHeader: DomainItemDetailHeader? = null
    private var headerDetailsPane: BorderPane? = null
    private var headerCollapseCallBack: (() -> Unit)? = null
    private lateinit var domainItemListManager: DomainItemListManager
    private lateinit var baseDomainItemListAdapter: BaseDomainItemListAdapter

    // Title and data items of one search result level.
    class SearchResultLevel(
        val title: String,
        val dataItems: List<DataItem>,
    )

}
