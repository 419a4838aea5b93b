/*
 * Shows the child domain items linked to one feature on one form page, with a count header, map
 * and add buttons, a sort and filter bar, and the item list. _buildNode points the shared manager
 * at the parent feature and attribute definition, loads the children, and reads the sort and
 * filter configs from caches keyed by formDefinitionId, parent work order type and attribute id.
 * EventBus events, subscribed only between onResume and onPause, trigger reload or a filter pass.
 * Both end in sort, which orders domainItems in place and then refreshes the list, count label and
 * sort button on the FX thread. The add action either opens SelectAssetsScreen or runs
 * createCityworksActivity, which can end in navigateToAssetDetailScreen carrying links back to the
 * parent.
 */
package com.welvavex.unity.ui.domainitems

import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXPopup
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.ChildWorkOrdersUpdatedEvent
import com.welvavex.unity.GenericListDialog
import com.welvavex.unity.GenericListDialogData
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.common.InspectionAllAttributes
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.cityworks.ui.CityworksTemplatePicker
import com.welvavex.unity.cityworks.workorders.AssetDeletedEvent
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.data.AssetDetail
import com.welvavex.unity.data.AssetListItem
import com.welvavex.unity.data.BaseDomainItemDetail
import com.welvavex.unity.data.BaseDomainItemListItem
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.DomainItemListFilter
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.FormExtras
import com.welvavex.unity.forms.FxChildDomainItemListManager
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.forms.events.WachsTorqChartModifiedEvent
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.json.config.formdefinition.FilterConfig
import com.welvavex.unity.json.config.formdefinition.SortConfig
import com.welvavex.unity.json.config.formdefinition.SortOption
import com.welvavex.unity.map.ChildWorkOrdersSelectedEvent
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.DomainItemListType
import com.welvavex.unity.ui.FilterConfigCache
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.SortConfigCache
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.appscreen.SelectAssetsScreen
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.filter.filtermenu.FilterMenuDialog
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.ios.childdomainitem.FilterChildDomainItemsEvent
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.ListContentType
import com.welvavex.unity.util.PickListItem
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.text
import com.welvavex.unity.ws.SyncInProgressException

import java.util.ArrayList
import java.util.Collections

import javafx.beans.value.ChangeListener
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe

/**
 * customFieldData supplies the attribute definition that selects which children are listed.
 * editable sets includeTmp and read-only mode and shrinks the height when false. currentFormPage
 * tags each RelatedDomainItemsUpdatedEvent this screen posts.
 */
class RelatedDomainItemListScreen(
    var customFieldData: CustomFieldData?,
    val featureDetail: FeatureDetail,
    var editable: Boolean,
    val currentFormPage: Int
) : Screen() {

    /**
     * Added to filterBox by updateFilterButton only while at least one filter is active. The click
     * lambda reads the lateinit filterConfig at click time, so creating this button before
     * _buildNode assigns filterConfig is fine.
     */
    private val clearFilterButton = RaisedButton().apply {
        text = "X"
        alignment = Pos.CENTER
        prefHeight = 36.0
        setOnAction {
            filterConfig.reset()
        }
    }

    /**
     * Shared with every list cell and with the action callbacks; it holds the loaded children, the
     * attribute definition and the parent work order type id.
     */
    internal val manager = FxChildDomainItemListManager(this)
    private var formDefinitionId: Long = 0
    private lateinit var countLabel: Label
    /**
     * These three heights are subtracted from the stage height to size root, in _buildNode and in
     * the stage height listener.
     */
    private val countLabelHeight = 50.0
    private val sortAndFilterViewHeight = 36.0
    private val actionsViewHeight = 48.0

    private lateinit var filterConfig: FilterConfig
    private lateinit var sortConfig: SortConfig
    /**
     * Set on the FX thread after each reload; sticky events created at or before this time are
     * ignored by the child work order handlers.
     */
    private var lastWorkOrderRefreshNanos: Long = 0
    /**
     * Hash of the cached filter config last applied by onFilterChildDomainItemEvent.
     */
    private var filterConfigHashCode: Int = 0

    /**
     * Copied from editable in _buildNode and passed to every loadChildWorkOrders call, so reload
     * uses the same setting as the first load.
     */
    private var includeTmp: Boolean = false
    /**
     * The filtered, sorted list shown in listView. sort reorders it in place, while the filter
     * handler and reload replace it with a new list.
     */
    private var domainItems: List<AssetListItem> = ArrayList()

    private lateinit var listView: JFXListView<AssetListItem>
    private lateinit var root: BorderPane
    private lateinit var sortAndFilterView: BorderPane
    private lateinit var sortButton: Button
    private lateinit var filterButton: Button
    private lateinit var clearSortButton: Button
    private lateinit var filterBox: HBox
    private var addAssetsButton: Button? = null
    /**
     * Kept so the listener can be removed when the node is rebuilt or the screen is destroyed;
     * otherwise the stage would keep resizing a discarded root.
     */
    private var stageHeightListener: ChangeListener<Number>? = null

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x") : String {
        return "Images/${xcassetName}.xcassets/${this}.imageset/${this}${nameSuffix}.png"
    }

    /**
     * Posted sticky by updateCountLabel with the form page, the new title and the parent feature
     * id. The timestamp is taken at construction, and isModifiedSince is a strict comparison: an
     * event stamped exactly at nanoTime counts as not modified.
     */
    class RelatedDomainItemsUpdatedEvent(val formPage: Int, val title: String, val id: Long){
        private val modifiedNanos = System.nanoTime()
        fun isModifiedSince(nanoTime: Long): Boolean {
            return modifiedNanos > nanoTime
        }
    }


    override fun onResume() {
        if (destroyed) return
        super.onResume()
        manager.onResume(this)
        try {
            EventBus.getDefault().register(this)
        } catch (ex: EventBusException) {
        }
        manager.onResume(this)
    }

    /**
     * Unregisters so no events reach a hidden screen; any EventBusException during unregistration
     * is ignored.
     */
    override fun onPause() {
        super.onPause()
        manager.onPause()
        try {
            EventBus.getDefault().unregister(this)
        } catch (ex: EventBusException) {
        }
        manager.onPause()
    }

    /**
     * Detaches the stage height listener; without this the stage would keep a reference to this
     * screen after it is gone.
     */
    override fun onDestroy() {
        stageHeightListener?.let { Navigator.stage.heightProperty().removeListener(it) }
        super.onDestroy()
    }

    /**
     * Order matters here. The manager needs the attribute definition, parent id and parent type
     * before loadChildWorkOrders. formDefinitionId is only valid after loading. sortConfig must
     * exist before sort. getFilterConfigFromCache reads formDefinitionId, so it must come after
     * that is set.
     */
    override fun _buildNode(context: BuildContext): BorderPane {
        root = BorderPane()
        val attributeDefinition = customFieldData?.attributeDefinition
        includeTmp = editable
        manager.attributeDefinition = attributeDefinition
        manager.domainItemId = featureDetail.id

        // Only these two detail kinds supply a parent work order type id; any other featureDetail
        // leaves the manager's value unchanged.
        if (featureDetail is DomainItemDetail) {
            manager.parentWorkOrderTypeId = featureDetail.workOrderTypeId
        } else if (featureDetail is AssetDetail) {
            manager.parentWorkOrderTypeId = featureDetail.getLinkedWorkOrderTypeId()
        }

        manager.loadChildWorkOrders(includeTmp)
        manager.isReadOnly = !editable
        // Falls back to an empty list when the manager has loaded no children.
        domainItems = manager.childDomainItems ?: emptyList()
        formDefinitionId = manager.formDefinitionId
        sortConfig = SortConfigCache.getSortConfig(formDefinitionId)
        // sort changes listView, countLabel and the sort buttons only inside runLater, so it can
        // be called here before those nodes are created, provided this build finishes first on the
        // FX thread.
        sort(SortConfigCache.getCurrentSort(formDefinitionId))
        filterConfig = getFilterConfigFromCache()

        root.top = VBox().apply {
            children += BorderPane().apply {
                style = "-fx-padding: 10px;"
                countLabel = Label().apply {
                    text = manager.getTitle(manager.childDomainItems.size)
                    val textTheme = Theme.of(BuildContext()).textTheme
                    setTextColor(this, textTheme!!.subhead.color)
                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE
                    prefHeight = countLabelHeight
                    styleClass.add("title")
                }
                left = countLabel

                right = HBox().apply {
                    val width = 50.0
                    children += RaisedButton().apply {
                        setTextId(this, R.string.button_view)
                        minWidth = width
                        prefWidth = width
                        maxWidth = width
                        graphic = ImageView(Image("view_on_map".imageUrl("General"))).apply{
                            fitWidth = 24.0
                            fitHeight = 24.0
                            opacity = 0.7
                        }
                        contentDisplay = ContentDisplay.TOP
                        graphicTextGap = 5.0
                        styleClass.add("asset-header-button")
                        BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0,8.0,4.0,4.0))


                        // The event is posted sticky before ShowMapScreen is pushed, so the map
                        // screen can receive it after it registers. The screen title uses the
                        // feature's displayText, or the count title when that is null.
                        setOnAction {
                            val target = featureDetail.createFeatureListItem()
                            EventBus.getDefault().postSticky(
                                    ShowMapFeatureEvent()
                                            .setFullScreen(true)
                                            .setClearsMap(true)
                                            .setMapState(
                                                    MapState()
                                                            .setHighlightFeature(target)
                                                            .setShowChildWorkOrders(true)
                                                            .setDomainItemContext(true)
                                                            .setAttributeDefinition(manager.attributeDefinition)
                                                            .setWorkOrderType(manager.getParentWorkOrderTypeId())
                                                            .setSelectState(MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS)
                                            )
                            )
                            val title = manager.getTitle(domainItems.size)
                            val displayText = featureDetail.displayText ?: title
                            Navigator.push(ShowMapScreen(displayText))
                        }
                    }

                    // The button is built only when the manager reports the add option visible at
                    // build time; hideAddOption later shows or hides it on each reload.
                    if (!manager.isAddOptionHidden(manager.domainItemId)) {
                        children += RaisedButton().apply {
                            addAssetsButton = this
                            setTextId(this, R.string.button_add)
                            minWidth = width
                            prefWidth = width
                            maxWidth = width
                            // Edit permission for either the current classification or the parent
                            // work order type is enough. Without both, the button stays visible
                            // but disabled.
                            val isEditActionAllowed = State.getInstance().isActionAllowedForClassification(
                                    State.ClassificationAction.EDIT) || State.getInstance().isActionAllowedForWoType(
                                    State.ClassificationAction.EDIT,
                                    manager.getParentWorkOrderTypeId()
                            )
                            if (!isEditActionAllowed) {
                                isDisable = true
                            }
                            graphic = ImageView(Image("menu_add_black".imageUrl("Menu"))).apply{
                                fitWidth = 24.0
                                fitHeight = 24.0
                                opacity = 30.0
                            }
                            contentDisplay = ContentDisplay.TOP
                            graphicTextGap = 5.0
                            styleClass.add("asset-header-button")
                            BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0,8.0,4.0,4.0))
                            setOnAction {
                                // Related-child attributes go through the activity creation flow.
                                // All others register the feature with the manager and open
                                // SelectAssetsScreen; that path casts featureDetail to
                                // DomainItemDetail.
                                if (attributeDefinition != null && attributeDefinition.isCityworksRelatedChildAttribute) {
                                    createCityworksActivity(attributeDefinition)
                                } else {
                                    manager.addAssets(featureDetail as DomainItemDetail)
                                    manager.getTitle(domainItems.size)
                                    Navigator.push(SelectAssetsScreen())
                                }
                            }
                        }
                    }
                }

            }

            sortAndFilterView = BorderPane().apply {
                prefHeight = sortAndFilterViewHeight
                setBackgroundColor(this, Colors.grey.get(400))

                left = HBox().apply {
                    children += RaisedButton().apply {
                        sortButton = this
                        prefHeight = 36.0
                        alignment = Pos.BASELINE_LEFT
                        val parentWoType = manager.getParentWorkOrderTypeId()
                        val parentWoTypeSource = ConfigData.getWorkOrderTypeSource(parentWoType)
                        // Sorting is disabled when the parent type's source is CITYWORKS_ACTIVITY
                        // and the attribute is not a related-child attribute; the filter button
                        // below applies the same rule.
                        if (parentWoTypeSource === BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY && !manager.attributeDefinition.isCityworksRelatedChildAttribute) {
                            isDisable = true
                        }
                        setBackgroundColor(this, Colors.transparent)
                        BorderPane.setMargin(this, EdgeInsets.all(8.0))
                        // The popover lists every sortable attribute with the current choice
                        // marked. SortPopoverSortAction gets this screen, and sort is internal so
                        // such a callback can reach it.
                        setOnAction {
                            val popup = JFXPopup()
                            val allAttributes = sortConfig.allSortableAttributes!!
                            val currentSort = SortConfigCache.getCurrentSort(formDefinitionId)
                            val sortPage = SortPopoverPage(allAttributes, currentSort, popup, SortPopoverSortAction(this@RelatedDomainItemListScreen))
                            popup.setPopupContent(sortPage.getRoot())
                            popup.show(this, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 40.0, 0.0)
                        }
                    }

                    children += RaisedButton().apply {
                        clearSortButton = this
                        text = "X"
                        alignment = Pos.CENTER
                        prefHeight = 36.0
                        isVisible = false
                        // Hidden at first; updateSortButton shows it whenever the current sort
                        // differs from the default. Clicking it re-sorts with the cached default
                        // option.
                        setOnAction {
                            val defaultSort = SortConfigCache.getDefault(formDefinitionId)
                            sort(defaultSort)
                        }
                    }
                    BorderPane.setMargin(this, EdgeInsets.all(8.0))
                }

                filterBox = HBox().apply {
                    children += RaisedButton().apply {
                        text = "Filters"
                        filterButton = this
                        prefHeight = 36.0
                        alignment = Pos.BASELINE_LEFT
                        setTextColor(this, Colors.white)
                        setBackgroundColor(this, Colors.blue.get(600))
                        val parentWoType = manager.getParentWorkOrderTypeId()
                        val parentWoTypeSource = ConfigData.getWorkOrderTypeSource(parentWoType)
                        if (parentWoTypeSource === BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY && !manager.attributeDefinition.isCityworksRelatedChildAttribute) {
                            isDisable = true
                        }
                        BorderPane.setMargin(this, EdgeInsets.all(8.0))
                        setOnAction {
                            // The dialog gets the same filterConfig instance this screen holds.
                            // onFilterChildDomainItemEvent acts only on events that carry the
                            // instance the cache currently returns.
                            Platform.getInstance().foreground {
                                val childWoType = (featureDetail as BaseDomainItemDetail).workOrderTypeId
                                val childAttrId = manager.attributeDefinition.id!!

                                FilterMenuDialog(
                                        DomainItemListType.CHILD_DOMAIN_ITEM,
                                        filterConfig,
                                        childWoType,
                                        childAttrId
                                ).show()
                            }
                        }
                    }
                }
                right = filterBox

                BorderPane.setMargin(filterBox, EdgeInsets.all(8.0))
            }
            children += sortAndFilterView
        }

        // Cells are read-only when the screen is not editable. NoSelectionModel stops rows from
        // being selected. The list starts with every loaded child until the first sort or filter
        // pass replaces it.
        listView = JFXListView<AssetListItem>().apply {
            setCellFactory {
                AssetListItemCell(!editable, featureDetail, manager)
            }
            style = "-fx-background-insets: 0; -fx-padding: 0px;"
            selectionModel = NoSelectionModel()
            items.setAll(manager.childDomainItems)
            padding = EdgeInsets.all(0.0)
            verticalGap = 16.0
        }
        root.center = listView

        // A parent type id of 0 leaves the sort and filter button labels unset. Otherwise they
        // show the current sort and a filter count of zero until a filter event updates it.
        val workOrderTypeId = manager.getParentWorkOrderTypeId()
        if (workOrderTypeId != 0L) {
            val sortOption = SortConfigCache.getCurrentSort(manager.formDefinitionId)
            updateSortButton(sortOption)
            updateFilterButton(0)
        }

        // get height of detail screen header
        var detailHeaderHeight = 0.0
        // Measures the header of an enclosing AssetDetailScreen: its top pane normally, or the top
        // of its center pane in full screen when that is a BorderPane.
        val screen = Navigator.visibleScreen()
        if (screen is AssetDetailScreen){
            detailHeaderHeight = (screen.borderPane?.top as BorderPane).height
            if (screen.fullScreen) {
                detailHeaderHeight = when (val top = (screen.borderPane?.center as BorderPane).top) {
                    is BorderPane -> top.height
                    else -> detailHeaderHeight
                }
            }
        }

        // Example: with stage height 800, header 60 and editable false, 800 - 50 - 36 - 60 - 48 =
        // 606.
        root.prefHeight = Navigator.stage.height - countLabelHeight - sortAndFilterViewHeight - detailHeaderHeight
        if (!editable) {
            root.prefHeight = root.prefHeight - actionsViewHeight
        }
        // Removing the previous listener first keeps rebuilds from stacking listeners. The new one
        // reuses the header height measured above and does not measure it again.
        stageHeightListener?.let { Navigator.stage.heightProperty().removeListener(it) }
        val heightListener = ChangeListener<Number> { observable, oldHeight, newHeight ->
                    root.prefHeight = newHeight.toDouble() - countLabelHeight - sortAndFilterViewHeight - detailHeaderHeight
                    if (!editable) {
                        root.prefHeight = root.prefHeight - actionsViewHeight
                    }
                }
        stageHeightListener = heightListener
        Navigator.stage.heightProperty().addListener(heightListener)

        return root
    }

    /**
     * The title counts all loaded children, not the filtered domainItems. The sticky event lets
     * other form pages update their own label for this feature.
     */
    private fun updateCountLabel() {
        val title = manager.getTitle(manager.childDomainItems.size)
        EventBus.getDefault().postSticky(RelatedDomainItemsUpdatedEvent(currentFormPage,title, featureDetail.id))
        countLabel.text = title
    }

    /**
     * The clear button appears when the display names differ; if the config has no default, any
     * sort name differs from null and the button shows.
     */
    private fun updateSortButton(sortOption: SortOption) {
        sortButton.text = sortOption.fullDisplayName
        clearSortButton.isVisible =
                sortOption.fullDisplayName != sortConfig.defaultSortOption?.fullDisplayName
    }


    /**
     * Loads on a background thread and applies the results on the foreground. Sort and filter
     * configs are fetched again only when children exist. The filter handler is called directly to
     * update the buttons and start a background filter and sort pass. Meanwhile the full list is
     * set at once and later replaced through sort's runLater. This path casts featureDetail to
     * DomainItemDetail.
     */
    fun reload() {
        Platform.getInstance().background(Runnable {
            LogUtils.i("FxTypeViewDomainItems.reload")
            hideAddOption()
            manager.loadChildWorkOrders(includeTmp)
            manager.attributeDefinition = customFieldData?.attributeDefinition
            manager.parentWorkOrderTypeId = (featureDetail as DomainItemDetail).workOrderTypeId
            formDefinitionId = manager.formDefinitionId
            domainItems = manager.childDomainItems
            if (domainItems.isNotEmpty()) {
                sortConfig = SortConfigCache.getSortConfig(formDefinitionId)
                filterConfig = getFilterConfigFromCache()
                Platform.getInstance().foreground(Runnable {
                    val loadedItems = domainItems
                    onFilterChildDomainItemEvent(FilterChildDomainItemsEvent(filterConfig))
                    lastWorkOrderRefreshNanos = System.nanoTime()
                    sortButton.isVisible = true
                    filterButton.isVisible = true
                    listView.items.setAll(loadedItems)
                })
            } else {
                Platform.getInstance().foreground(Runnable {
                    onFilterChildDomainItemEvent(FilterChildDomainItemsEvent(filterConfig))
                    lastWorkOrderRefreshNanos = System.nanoTime()
                    listView.items.setAll(domainItems)
                })
            }
        })
    }

    /**
     * Called from reload's background thread, so the button change is posted to the FX thread.
     */
    private fun hideAddOption() {
        javafx.application.Platform.runLater {
            addAssetsButton?.isVisible = !manager.isAddOptionHidden(manager.domainItemId)
        }
    }

    /**
     * Acts only on events newer than the last refresh that are not create-new requests. The sticky
     * event is removed so it is not replayed on the next resume. A SyncInProgressException from
     * the script chain is logged and the refresh continues. Read-only screens post
     * WorkOrdersUpdatedEvent, editable ones mark the form modified, and then the list reloads.
     */
    @Subscribe(sticky = true)
    fun onChildWorkOrdersSelectedEvent(event: ChildWorkOrdersSelectedEvent) {
        if (event.isModifiedSince(lastWorkOrderRefreshNanos) && !event.isCreateNewWorkOrder) {
            EventBus.getDefault().removeStickyEvent(event)
            LogUtils.i(" .onChildWorkOrdersSelectedEvent() -> refreshing the list")
            try {
                manager.postRunScriptChain(null)
            } catch (e:SyncInProgressException) {
                LogUtils.e("Failed to execute postRunScriptChain." ,e)
            }
            if (manager.isReadOnly) {
                EventBus.getDefault().postSticky(WorkOrdersUpdatedEvent())
            } else {
                EventBus.getDefault().postSticky(
                        FormModifiedEvent(
                                featureDetail,
                                null,
                                true
                        )
                )
            }
            reload()
        }
    }

    /**
     * Reloads only for events about this parent newer than the last refresh. The sticky event is
     * not removed; the timestamp check keeps it from causing a second reload after the refresh.
     */
    @Subscribe(sticky = true)
    fun onChildWorkOrdersUpdatedEvent(event: ChildWorkOrdersUpdatedEvent) {
        if (event.isModifiedSince(lastWorkOrderRefreshNanos) && event.workOrderId == manager.domainItemId) {
            LogUtils.i("ChildDomainItemListViewController.onChildWorkOrdersUpdatedEvent() -> refreshing the list")
            reload()
        }
    }

    /**
     * The event is always consumed, but the script chain runs with its extras only while the
     * manager has a pending action.
     */
    @Subscribe(sticky = true)
    fun onWachsTorqChartModifiedEvent(event: WachsTorqChartModifiedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        LogUtils.i("RelatedDomainItemListScreen.onWachsTorqChartModifiedEvent()")
        if (manager.pendingAction != null) {
            manager.postRunScriptChain(event.extras)
        }
    }

    /**
     * Returns early unless the event carries the exact instance the cache now returns, so events
     * for another list are left sticky for their own screen. The buttons update on the calling
     * thread. Filtering runs in the background over all loaded children using this.filterConfig,
     * which is set just before. sort then posts the UI update.
     */
    @Subscribe(sticky = true)
    fun onFilterChildDomainItemEvent(event: FilterChildDomainItemsEvent) {
        if (domainItems == null) return
        val woTypeId = (featureDetail as DomainItemDetail).workOrderTypeId
        val attributeId = manager.attributeDefinition.id!!
        val filterConfig = getFilterConfigFromCache()
        if (filterConfig !== event.filterConfig) return

        EventBus.getDefault().removeStickyEvent(event)
        LogUtils.i("ChildDomainItemListViewController.onFilterChildDomainItemEvent: $event")
        val sortOption = SortConfigCache.getCurrentSort(formDefinitionId)
        updateSortButton(sortOption)
        this.filterConfig = filterConfig
        val cachedFilterConfig = getFilterConfigFromCache()
        updateFilterButton(cachedFilterConfig.getDisplayedFilterCount(true, woTypeId, attributeId))
        filterConfigHashCode = cachedFilterConfig.hashCode()
        Platform.getInstance().background(Runnable {
            val items = manager.childDomainItems
            domainItems = makeFilteredAssetList(items)
            sort(sortOption)
        })
    }

    /**
     * Priority 10 lets this handler run before lower-priority subscribers of AssetDeletedEvent in
     * the same thread mode; it consumes the event and reloads.
     */
    @Subscribe(sticky = true, priority = 10)
    fun onAssetListItemDeleted(event: AssetDeletedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        reload()
    }

    /**
     * The cache key is form definition, parent work order type and attribute id, so
     * formDefinitionId and the manager's attribute definition must be set before calling this.
     */
    private fun getFilterConfigFromCache(): FilterConfig {
        val formId = formDefinitionId
        val workOrderTypeId = manager.getParentWorkOrderTypeId()
        val attributeId = manager.attributeDefinition.id!!
        return FilterConfigCache.getChildFilterConfig(formId, workOrderTypeId, attributeId)
    }

    /**
     * Builds a new list with the items that match the current filterConfig, in their original
     * order; empty input gives an empty list. Each item is cast to BaseDomainItemListItem.
     */
    private fun makeFilteredAssetList(items: List<AssetListItem>): List<AssetListItem> {
        val filteredItems = ArrayList<AssetListItem>()

        for (item in items) {
            if (DomainItemListFilter.matches(item as BaseDomainItemListItem, filterConfig))
                filteredItems.add(item)
        }

        return filteredItems
    }

    /**
     * Sorts domainItems in place on the calling thread, which can be a background thread, and
     * posts the list, count and sort button refresh to the FX thread. The comparator comes from
     * the form definition and the chosen option.
     */
    internal fun sort(sortOption: SortOption) {
        Collections.sort(
                domainItems,
                SortConfigCache.createComparator(formDefinitionId, sortOption)
        )
        javafx.application.Platform.runLater {
            if (domainItems != null) {
                listView.items.setAll(domainItems)
                updateCountLabel()
                updateSortButton(sortOption)
            }
        }
    }

    /**
     * With 2 active filters, clearFilterButton is added once and the text is formatted with 2.
     * With 0, the plain title returns and the clear button is removed. The layout and CSS passes
     * make the parent resize to the new label at once.
     */
    private fun updateFilterButton(numFilters: Int) {
        if (numFilters > 0) {
            if (!filterBox.children.contains(clearFilterButton)) {
                filterBox.children += clearFilterButton
            }
            filterButton.text = (Platform.getInstance() as FxPlatform).getString(R.string.filter_list_with_count, numFilters)
        } else {
            filterButton.text = getText(R.string.filter_list_title)
            if (filterBox.children.contains(clearFilterButton)) {
                filterBox.children.remove(clearFilterButton)
            }
        }
        filterButton.parent.layout()
        filterButton.parent.applyCss()
    }


    /**
     * Handles cityworks related activity creation flow when On(Create) is clicked.
     *
     * @param attributeDefinition AttributeDefinition for child domain items
     */
    private fun createCityworksActivity(attributeDefinition: AttributeDefinition) {
        // The template picker wraps the shared TemplatePickerDialog instance and is reused by both
        // callbacks given to the flow below.
        val templatePicker = DialogTemplatePicker(TemplatePickerDialog.instance)

        val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)

        // The flow gets two callbacks: one receives the child domain items and asks whether to
        // link them to a new activity; the other opens the template picker directly.
        CommonUtil.cityworksCreateRelatedActivityFlow(
                attributeDefinition,
                manager.domainItemId,
                manager.getParentWorkOrderTypeId(),
                {
                    showCreateRelatedActivityFlowOnAssets(attributeDefinition,it, templatePicker, classification)
                },
                {
                    showCreateActivityFlow(templatePicker,classification)
                })

    }

    /**
     * The attribute's column name picks the dialog classification and prompt: inspections, work
     * orders, or the current classification with an empty prompt. Yes hands a mutable copy of the
     * children to CreateRelatedActivityAction. No falls back to the template picker. Nothing is
     * shown when GenericListDialog has no instance.
     */
    private fun showCreateRelatedActivityFlowOnAssets(attributeDefinition:AttributeDefinition, childDomainItems:List<DomainItem>, templatePicker: CityworksTemplatePicker, classification:DomainItemClassification){
        var dialogClassificationId:Long? = null
        var relatedWorkActivityTitle = ""
        val columnName = attributeDefinition.columnName
        when(columnName) {
            InspectionAllAttributes.cw_inspections.name ->{
                dialogClassificationId = InspectionConfigurations.inspectionClassificationId
                relatedWorkActivityTitle = text(R.string.create_related_inspection_with_asset, getText(R.string.create_related_inspection_order))
            }
            InspectionAllAttributes.cw_workorders.name->{
                dialogClassificationId = WorkOrderConfigurations.workorderClassificationId
                relatedWorkActivityTitle = text(R.string.create_related_work_activity_with_assets, getText(R.string.create_related_work_order))
            }
            else->{
                dialogClassificationId = classification.id
            }
        }

        val noListener : ((PickListItem<Any>?) -> Unit)? = { showCreateActivityFlow(templatePicker, classification) }
        val yesListener : ((PickListItem<Any>?) -> Unit)? = CreateRelatedActivityAction(childDomainItems.toMutableList(),dialogClassificationId,this)
        GenericListDialog.instance?.run {
            val generalTextDialog = getGeneralTextDialog(relatedWorkActivityTitle)
            val genericListDialogData = GenericListDialogData(
                    ListContentType.TEXT,
                    generalTextDialog,
                    "",
                    getText(R.string.btn_yes),
                    getText(R.string.btn_no),
                    ""
            )
            show(genericListDialogData,yesListener,noListener)
        }
    }

    /**
     * The picker gets the current attribute definition and a ShowCreateDomainItemFunction bound to
     * this screen as its callback.
     */
    private fun showCreateActivityFlow(templatePicker: CityworksTemplatePicker, classification:DomainItemClassification){
        templatePicker.showCityworksCreateActivityFlow(classification, customFieldData?.attributeDefinition, ShowCreateDomainItemFunction(this))
    }

    /**
     * Used to invoke the CreateActivityFlow callback when a select from template picker
     * was made.
     * @param workOrderTypeId - the selected asset classification template id
     */
    internal fun showCreateDomainItem(workOrderTypeId: Long) {
        val workOrderTypeData = ConfigData.getWorkOrderType(workOrderTypeId)

        // Prefer the parent type's classification, falling back to the current one
        val config = ConfigData.getWorkOrderType(manager.parentWorkOrderTypeId)
        val domainItemClassificationId = config?.domainItemClassificationId ?: State.getInstance().currentClassificationId

        // Switch the current classification to the one of the selected type
        if (workOrderTypeData.domainItemClassificationId != State.getInstance().currentClassificationId) {
            State.getInstance().currentClassificationId = workOrderTypeData.domainItemClassificationId
        }
        navigateToAssetDetailScreen(workOrderTypeId, domainItemClassificationId)
    }

    /**
     * Opens a create-mode form for the chosen type. When an attribute definition exists, the
     * extras record the parent attribute, parent domain item and classification. The navigator
     * first pops back to the AppScreen and pushes the detail screen in the pop callback.
     */
    internal fun navigateToAssetDetailScreen(workOrderTypeId: Long, currentClassificationId: Long){
        val formManager = FxFormManager().apply{
            this.setDomainItemTypeId(workOrderTypeId)
            this.isCreate = true
            customFieldData?.attributeDefinition?.let { attributeDefinition ->
                this.extras = FormExtras(emptyList(), mutableMapOf(
                        "parentAttributeId" to attributeDefinition.id,
                        "parentDomainItemId" to manager.domainItemId,
                        "parentClassificationId" to currentClassificationId
                ))
            }
        }

        val assetDetailScreen = AssetDetailScreen(formManager)
        Navigator.popTo(AppScreen::class.java, {
            Navigator.push(assetDetailScreen)
        })
    }
}
