package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawer
import com.jfoenix.controls.JFXDrawersStack
import com.jfoenix.controls.JFXPopup
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.bars.ResultsBar
import com.welvavex.unity.ui.bars.SearchBar
import com.welvavex.unity.ui.bars.SelectedBar
import com.welvavex.unity.ui.domainitems.DomainItemPage
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapmanager.porting.MapViewController
import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.util.arcgis.GenerateGeodatabase
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * Class to display the main map view used by various functional modes such as create
 * work order, update work order, etc. An instance of MapContainerPage is
 * presented internally.
 */
open class BaseMapScreen(embedded: Boolean = false, formManager: FxFormManager? = null): Screen(),
    IMapScreen {

    private var geoDatabaseGenerationStatusImage: ImageView? = null
    private var geoDatabaseGenerationStatusLabel: Label? = null

    // /////////////////////// UI Components ////////////////////////////////////////////////////

    protected lateinit var navigationToolbar: NavigationToolbar
    protected lateinit var topBarContainer: VBox
    protected lateinit var mapState: MapState
        private set
    protected lateinit var mapContainerPage: MapContainerPage
    var domainItemsPage: DomainItemPage? = null
    private lateinit var deselectAll: () -> Unit
    protected lateinit var defaultPrimaryTopBar: Node
    private lateinit var resultsBar: ResultsBar
    private lateinit var selectedBar: SelectedBar
    lateinit var drawerStack: JFXDrawersStack
    protected var subscribed: Boolean = false
    private lateinit var selectionDrawer: JFXDrawer
    lateinit var menuDrawer: JFXDrawer
        private set
    private var totalItemCount: Int = 0
    var selectedItemsCount: Int = 0
        set(value) {
            field = value
            // Create the action to append in the actionbar
            val actionTextId: Int
            val actionImage: String
            // Child work order, asset and domain item contexts use the generic add action instead
            // of the add work order action.
            val isAddAssets = mapState.isAddChildWorkOrders || mapState.isAddAssets || mapState.isDomainItemContext
            if(isAddAssets) {
                actionTextId = R.string.menu_add_normal
                actionImage = "menu_add_black"
            } else {
                actionTextId = R.string.menu_add_work_order_normal
                actionImage = "menu_add_work_order_black"
            }
            // The selected bar is rebuilt on every count change, so its action label and icon
            // follow the current map state flags, and the new bar replaces the selection drawer's
            // side pane below.
            selectedBar = SelectedBar(
                    { deselectAll() }, ActionItem(null, actionTextId, Image(
                    actionImage.imageUrl("Menu")), false, {
                val dataItems = dataItemsObservableList
                var selectedFeatures: List<FeatureListItem>
                if(dataItems != null) {
                    selectedFeatures = dataItems
                        .filter{ it is CellItem && it.isItemSelected }
                        .mapNotNull{ (it as CellItem).featureListItem}
                } else  {
                    selectedFeatures = listOf()
                }
                // For a Cityworks work activity outside those add contexts, the user picks a
                // create action from a popup instead of adding child work orders directly.
                if (CommonUtil.isCityworksWorkActivity() && !isAddAssets) {
                    val actionsItems = getCityworksCreateActionItems(selectedFeatures)

                    val border = selectedBar.root as? BorderPane
                    val actionBox = border?.right as? HBox
                    // The popup anchors on the first node of the bar's right-hand action box,
                    // falling back to the bar root when that layout is not found.
                    val selectedAction: Node = actionBox?.children?.firstOrNull() ?: selectedBar.root

                    val overflowPopup = JFXPopup()
                    val overflowPage = ActionOverflowPage(actionsItems, overflowPopup)
                    overflowPopup.setPopupContent(overflowPage.buildNode(BuildContext()) as Region)
                    overflowPopup.show(selectedAction, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -5.0, 40.0)
                } else {
                    MapManager.addChildWorkOrders(mapState, selectedFeatures) {
                        selectDomainItemType(selectedFeatures, { })
                    }
                }
            }
            )
            )
            selectionDrawer.setSidePane(selectedBar.root)

            resultsBar.setCount(totalItemCount)
            selectedBar.setCount(value)

            // Drawer and top bar changes happen only when a non-map screen is visible or the map
            // results node is shown on the left.
            if (Navigator.visibleScreen() !is BaseMapScreen || (this@BaseMapScreen.borderPane?.left == SharedScreen.mapResultsNode)) {
                if (value == 0) {
                    // The drawer is toggled only when it is in the other state.
                    if (!selectionDrawer.isClosed) {
                        drawerStack.toggle(selectionDrawer, false)
                    }

                    // At the first result level of a global or asset search, clearing the
                    // selection returns to the search bar and stops there, skipping the results
                    // bar.
                    if (searchResultLevels.size == 1) {
                        if(isGlobalSearch || State.getInstance().searchType == State.SearchType.ASSETS) {
                            // Reset the top bar to search bar
                            presentSecondaryTopBar(searchBar.root)
                            updateNavigationToolbarToSearch()
                            return
                        }
                    }

                    presentPrimaryTopBar(resultsBar.root)

                } else if (value > 0) {
                    if (selectionDrawer.isClosed) {
                        drawerStack.toggle(selectionDrawer, true)
                    }

                    // The secondary top bar is dismissed only at the first result level, so deeper
                    // levels keep theirs.
                    if (searchResultLevels.size <= 1) {
                        dismissSecondaryTopBar()
                    }
                    restoreNavigationToolbarToDefault()
                }
            }
        }
    private var isGlobalSearch: Boolean = false
    private lateinit var searchBar: SearchBar
    lateinit var classificationTabs: FxClassificationTabs
    lateinit var searchResultLevels: ArrayList<SearchResultLevel>
    protected lateinit var searchActionItem: ActionItem
        private set

    init {
        if (embedded) {
            // Initializing an embedded map screen requires a non-null FormManager.
            mapViewController = MapViewController(formManager!!, embedded)
        }
    }

    companion object

    class SearchResultLevel(val title: String, val dataItems: List<DataItem>)

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String =
            "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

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
                        // The details link is disabled when there is no generator instance or its
                        // status is empty.
                        isDisable = (GenerateGeodatabase.instance?.geodatabaseGenerationStatus?.isEmpty() ?: true)
                        setTextColor(Colors.welvavexModusBlue)
                        isWrapText = true
                        text = R.string.click_for_details.getText()
                        style = "-fx-font-size: 17.0px;"
                        // The screen is looked up when clicked, and nothing happens unless a
                        // BaseMapScreen is visible then.
                        setOnMouseClicked {
                            (Navigator.visibleScreen() as? BaseMapScreen)?.let { screen ->
                                CommonUtil.showGeodatabaseGenerationStatus(CommonUtil.geodatabaseGenerationTimeStamp, screen)
                            }
                        }
                    })
                })
        }
    }

    /**
     * Each read wraps mapState.dataItems in a new observable list backed by it, so listeners on
     * one wrapper do not carry over after the items list is replaced.
     */
    private var dataItemsObservableList: ObservableList<DataItem>
        get() = FXCollections.observableList(mapState.dataItems)
        private set(value) {
            mapState.dataItems = value
            // The shared map manager keeps its own copy of the items
            SharedScreen.mapViewController?.mapManager?.mapState?.dataItems = ArrayList(value)
        }

}
