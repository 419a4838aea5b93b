/*
 * Builds a JavaFX page that lists the domain items of the current classification, with a sort bar,
 * a filter button and, for Cityworks classifications, a saved-query picker whose counts and
 * download states live in the companion object's shared maps. Construction lays out the views,
 * then viewDidLoad creates a list manager and an adapter, and reload asks the manager to load.
 * Results come back through postLoadWorkorders, which filters them, pushes display items into the
 * list view and loads the sort, card and filter configuration. Filtering and sorting run on a
 * background thread through the adapter, whose notifyDataSetChanged maps the filtered rows back
 * onto the UI thread. EventBus handlers react to filter, classification, selection, dialog and
 * work-order update events, but only between onResume and onPause, since those two register and
 * unregister the page.
 */
package com.welvavex.unity.ui.domainitems

import android.widget.Toast
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXPopup
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.DomainItemClassificationChangedEvent
import com.welvavex.unity.DomainItemCounts
import com.welvavex.unity.R
import com.welvavex.unity.SelectDomainItemEvent
import com.welvavex.unity.State
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.unity.cityworks.common.AllActivitySync
import com.welvavex.unity.cityworks.sql.work.CWInspectionQueryResults
import com.welvavex.unity.cityworks.sql.work.CWSavedQueries
import com.welvavex.unity.cityworks.sql.work.CWServiceRequestQueryResults
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemListFilter
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.json.config.formdefinition.CardConfig
import com.welvavex.unity.json.config.formdefinition.FilterConfig
import com.welvavex.unity.json.config.formdefinition.SortConfig
import com.welvavex.unity.json.config.formdefinition.SortOption
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.BaseDomainItemListAdapter
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.DialogCancelEvent
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.FilterConfigCache
import com.welvavex.unity.ui.SortConfigCache
import com.welvavex.unity.ui.ios.domainitems.CWQueryChangedEvent
import com.welvavex.unity.ui.ios.domainitems.FilterDomainItemsEvent
import com.welvavex.unity.util.getRemoveNonASCIICharacters
import com.welvavex.unity.util.getText

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.SelectionMode
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Domain item list page with sort, filter and Cityworks query controls.
 */

class DomainItemPage(
    private val onSelected: (DomainItemDisplayItem, Boolean) -> Unit,
    private val onListChanged: (Int, Int) -> Unit,
    private val refreshList: () -> Unit,
    private val downloadWorkActivities: (ManageQueriesPopOverViewModel) -> Unit
) {
    /**
     * Companion state is shared by every page instance, so counts cached by one page are read by
     * the next one built.
     */
    companion object {
        /**
         * Maps a saved query id to its last known result count, and the key -1 holds the default
         * query's count; updateLatestQueryCount and postLoadWorkorders write it.
         */
        var queryCountMap: MutableMap<Int, Int> = mutableMapOf()
        /**
         * Holds the default query's unfiltered result count per classification id, so the default
         * entry in the query picker shows the count of the classification it belongs to.
         */
        var defaultQueryCountMapByClassification: MutableMap<Long, Int> = mutableMapOf()

        /**
         * Recounts the stored result ids of each saved query for the current classification and
         * overwrites its entry in queryCountMap. A null list does nothing.
         */
        private fun updateLatestQueryCount(cwSavedQueries: List<CWSavedQueries>?) {
            val currentUnityClassification = DomainItemClassification
                .get(State.getInstance().currentClassificationId)

            // A query whose classification is none of the three Cityworks kinds is stored with a
            // count of 0, and a query with a null id is skipped entirely.
            cwSavedQueries?.forEach { savedQuery ->
                var count = 0
                when {
                    currentUnityClassification.isCityworksInspectionClassification() -> {
                        savedQuery.id?.let { savedQueryId ->
                            count =
                                CWInspectionQueryResults.getInspectionIds(savedQueryId).size
                        }
                    }

                    currentUnityClassification.isCityworksWorkOrderClassification() -> {
                        savedQuery.id?.let { savedQueryId ->
                            count =
                                CWWorkOrderQueryResults.getWorkOrderIds(savedQueryId).size
                        }
                    }

                    currentUnityClassification.isCityworksServiceRequestClassification() -> {
                        savedQuery.id?.let { savedQueryId ->
                            count =
                                CWServiceRequestQueryResults.getServiceRequestIds(savedQueryId).size
                        }
                    }
                }
                savedQuery.id?.let { queryId ->
                    queryCountMap[queryId] = count
                }
            }
        }

        /**
         * Builds the rows for the query picker: the default query first, under id -1, then every
         * saved query of the current classification's kind. Besides returning the rows, it
         * refreshes queryCountMap as a side effect, which is why reload calls it and discards the
         * result.
         */
        fun setQueriesDisplayItems(): List<ManageQueriesPopOverViewModel> {
            val manageQueryPopUpItems = mutableListOf<ManageQueriesPopOverViewModel>()

            val currentUnityClassification = DomainItemClassification
                .get(State.getInstance().currentClassificationId)

            // Any classification that is neither inspection nor work order falls into the service
            // request branch.
            val cwSavedQueries = when {
                currentUnityClassification.isCityworksInspectionClassification() -> {
                    CWSavedQueries.findAllSavedQueriesForUser("Inspection")
                }

                currentUnityClassification.isCityworksWorkOrderClassification() -> {
                    CWSavedQueries.findAllSavedQueriesForUser("Work Order")
                }

                else -> {
                    CWSavedQueries.findAllSavedQueriesForUser("Service Request")
                }
            }

            updateLatestQueryCount(cwSavedQueries)

            // The default query is always reported as Downloaded, and it is marked selected only
            // when the selected query id is exactly -1.
            manageQueryPopUpItems.add(
                ManageQueriesPopOverViewModel(
                    -1,
                    getDefaultQueryTitle().getRemoveNonASCIICharacters(),
                    DomainItemListManager.getSelectedQueryId() != null && DomainItemListManager.getSelectedQueryId() == -1,
                    CityworksQueriesDownloadStatus.Downloaded,
                    defaultQueryCountMapByClassification[currentUnityClassification.id] ?: 0
                )
            )

            // Download state is chosen in order: downloaded queries first, then the one
            // AllActivitySync is currently fetching, otherwise the query is offered for download.
            // A missing cached count shows as 0.
            cwSavedQueries?.forEach { savedQuery ->
                manageQueryPopUpItems.add(
                    ManageQueriesPopOverViewModel(
                        savedQuery.id!!,
                        savedQuery.name?.getRemoveNonASCIICharacters() ?: "",
                        DomainItemListManager.getSelectedQueryId() == savedQuery.id,
                        if (savedQuery.isDownloaded)
                            CityworksQueriesDownloadStatus.Downloaded
                        else if (savedQuery.id == AllActivitySync.downloadingQueryId)
                            CityworksQueriesDownloadStatus.Downloading
                        else
                            CityworksQueriesDownloadStatus.Download,
                        queryCountMap[savedQuery.id] ?: 0
                    )
                )
            }

            return manageQueryPopUpItems
        }

        /**
         * Builds the default query's title with a count prefix, for example a count of 7 on a work
         * order classification yields "(7) " followed by the work order string resource.
         */
        fun getDefaultQueryTitle(count: Int = 0): String {
            val currentUnityClassification = DomainItemClassification
                .get(State.getInstance().currentClassificationId)

            // A count of zero or less falls back to the cached default-query count, so an empty
            // list still shows the cached number. If no load has stored one yet, zero is shown.
            val defaultQueryCount = if (count > 0) count else queryCountMap[-1] ?: 0

            // Work order is tested before inspection, and every other classification gets the
            // service request text.
            return when {
                currentUnityClassification.isCityworksWorkOrderClassification() -> "(${defaultQueryCount}) ${getText(
                    R.string.cityworks_my_workorders
                )}"
                currentUnityClassification.isCityworksInspectionClassification() -> "(${defaultQueryCount}) ${getText(
                    R.string.cityworks_my_inspections
                )}"
                else -> "(${defaultQueryCount}) ${getText(
                    R.string.cityworks_my_service_requests
                )}"
            }
        }
    }

    /**
     * Top node handed to the host; it is the StackPane built in init.
     */
    var root: Node

    /**
     * System.nanoTime stamp of the last reload or adapter refresh, passed to the events'
     * isModifiedSince checks to decide whether an event still applies.
     */
    private var lastRefreshNanos: Long = 0
    private var filterConfigHashCode: Int = 0
    /**
     * Fixed once at construction from the classification current at that time; later
     * classification events update currentUnityClassification but not this flag.
     */
    private val isCityworksClassification: Boolean
    private var currentUnityClassification: DomainItemClassification? = null

    // Tracks registration on the global event bus so onResume doesn't register twice.
    private var subscribed: Boolean = false

    /**
     * Holds the unfiltered items and does filtering and sorting; several handlers treat a null
     * originalListDataMap as "no data loaded yet" and return early.
     */
    private var adapter: BaseDomainItemListAdapter<DomainItemListItem>? = null
    private var manager: DomainItemListManager? = null

    /**
     * Set from the manager in postLoadWorkorders or from the classification event, and used as the
     * key for cached sort options.
     */
    private var formDefinitionId: Long = 0L
    internal var filterConfig: FilterConfig? = null
    private var sortConfig: SortConfig? = null
    private var cardConfig: CardConfig? = null

    /**
     * Assigned inside createDomainItemListView during init, so it must not be touched before the
     * constructor has run.
     */
    lateinit var listView: JFXListView<DomainItemDisplayItem>

    private var filterView: Node? = null

    private var emptyDomainItemListLabel: Label = Label()
    private var selectedSortLabel: Label = Label()
    /**
     * Icon on the Cityworks sort bar that shows the selected query's download state, swapped by
     * setManageQueryButtonState.
     */
    private var queryDownloadStatusImage: ImageView = ImageView()
    private var downloadInProgressView: VBox = VBox()
    private var selectedQueryLabel: Label = Label()
    /**
     * Refers to the single drop-down arrow created for whichever sort bar was built, so that
     * toggleDropDownImage can swap its image.
     */
    private var dropDownImageView: ImageView = ImageView()
    private var filterButton: Button = Button()

    private val buttonDimension = 20.0

    /**
     * Replacing the list copies the items into the list view, reselects the row whose id equals
     * selectedId or clears the selection, and reports the size and priority count through
     * onListChanged.
     */
    var domainItems: List<DomainItemDisplayItem> = listOf()
        set(domainItems) {
            listView.items.setAll(domainItems)
            // An empty list leaves the selection model untouched, because there is nothing to
            // select.
            if (domainItems.isNotEmpty()) {
                if (selectedId != null) {
                    val selectedIndex = domainItems.indexOfFirst { domainItem ->
                        domainItem.id == selectedId
                    }
                    if (selectedIndex > -1) {
                        listView.selectionModel.selectIndices(selectedIndex)
                    } else {
                        listView.selectionModel.clearSelection()
                    }
                } else {
                    listView.selectionModel.clearSelection()
                }
            }

            onListChanged(
                domainItems.size,
                DomainItemCounts.makeDomainItemCounts(domainItems.map { it.domainItemListItem!! })
                    .getPriorityCount()
            )

            // The backing field is stored only after the view update, so code run inside the
            // setter still sees the previous list through the getter.
            field = domainItems
            val selectedQueryId =
                DomainItemListManager.getSelectedQueryId()
            // Only the default query's title tracks the list size here; other queries get their
            // label from setManageQueryButtonState.
            if (selectedQueryId == -1)
                selectedQueryLabel.text = getDefaultQueryTitle(domainItems.size)
        }

    /**
     * Setting an id selects the matching row of the current list or clears the selection when no
     * row matches; with an empty list only the id is stored, and the domainItems setter applies it
     * later.
     */
    var selectedId: Long? = null
        set(value) {
            if (domainItems.isNotEmpty()) {
                val selectedIndex = domainItems.indexOfFirst { domainItem ->
                    domainItem.id == value
                }
                if (selectedIndex > -1) {
                    listView.selectionModel.selectIndices(selectedIndex)
                } else {
                    listView.selectionModel.clearSelection()
                }
            }
            field = value
        }

    init {
        /**
         * CityWorks flow.
         * 1. Default View : Default Query list corresponding to the selected classification
         */

        currentUnityClassification =
            DomainItemClassification.get(State.getInstance().currentClassificationId)
        // A classification id with no classification behind it is treated as non-Cityworks.
        isCityworksClassification = currentUnityClassification?.isCityworksClassification() ?: false

        val stack = StackPane().apply {
            alignment = Alignment.bottomRight
            setBackgroundColor(Colors.neutralGray)
        }
        // root is assigned before the children are built because the builders below only fill
        // fields, not root.
        root = stack

        val pane = AnchorPane().apply {
            StackPane.setAlignment(this, Pos.CENTER)
        }

        // Children added later are drawn on top, so the empty label and the download view overlay
        // the list in the same 46-pixel-offset area.
        pane.children.addAll(
            createSortFilterBar(),
            createDomainItemListView(),
            createEmptyDomainItemListLabel()
        )
        // Only Cityworks pages get the download progress overlay; hideListView and showListView
        // toggle its visibility in every case.
        if (isCityworksClassification) {
            pane.children.add(
                createDownloadInProgressView()
            )
        }
        stack.children.addAll(pane)

        // viewDidLoad must run before reload, because reload calls the manager that viewDidLoad
        // creates.
        viewDidLoad()
        reload()
    }

    /**
     * Top bar holding either the query picker or the sort picker on the left, an extra sort button
     * for Cityworks, and the filter button on the right.
     */
    private fun createSortFilterBar() = AnchorPane().apply {
        val margin = 8.0
        filterView = this
        // Height is 20 + 2 × 8 = 36, so with the top anchor of 8 the bar ends at 44, just above
        // the list anchored at 46.
        this.prefHeight = buttonDimension + 2.0 * margin
        AnchorPane.setTopAnchor(this, margin)
        AnchorPane.setLeftAnchor(this, margin)
        AnchorPane.setRightAnchor(this, margin)

        val sortBarGroup = HBox().apply {
            HBox.setHgrow(this, Priority.NEVER)
            AnchorPane.setTopAnchor(this, 0.0)
            AnchorPane.setLeftAnchor(this, 0.0)
            // Right anchor of 50 leaves room for the filter button, and for Cityworks also the
            // sort image button anchored at 35.
            AnchorPane.setRightAnchor(this, 50.0)

            children.addAll(
                HBox().apply {
                    children.addAll(
                        if (isCityworksClassification) cityworksSortBar() else unitySortBar()
                    )
                }
            )

        }
        children.add(sortBarGroup)

        // On Cityworks pages the left bar picks queries, so sorting moves to this separate image
        // button.
        if (isCityworksClassification) {
            children.add(
                HBox().apply {
                    AnchorPane.setTopAnchor(this, 0.0)
                    AnchorPane.setRightAnchor(this, 35.0)
                    children.add(
                        imageButton(getCityworksSortImage()) {
                            showSortPopup(this)
                        }
                    )
                }
            )
        }

        children.add(
            HBox().apply {
                AnchorPane.setTopAnchor(this, 0.0)
                AnchorPane.setRightAnchor(this, 0.0)

                filterButton = imageButton(getFilterImage(false), FilterMenuClickListener(this@DomainItemPage))
                children.add(filterButton)
            }
        )
    }


    /**
     * Creates the list view, stores it in listView and sets its cell factory, selection model and
     * spacing.
     */
    private fun createDomainItemListView() = JFXListView<DomainItemDisplayItem>().apply {
        AnchorPane.setTopAnchor(this, 46.0)
        AnchorPane.setLeftAnchor(this, 0.0)
        AnchorPane.setRightAnchor(this, 0.0)
        AnchorPane.setBottomAnchor(this, 0.0)
        listView = this

        val showViewOnMap =
            State.getInstance().isActionAllowedForClassification(State.ClassificationAction.VIEW_ON_MAP)
        // Cells created before any configuration has been loaded fall back to the default card
        // configuration, and the fallback is stored so later cells reuse it.
        this.setCellFactory {
            if (cardConfig == null) {
                cardConfig = DefaultCardConfig.cardConfig
            }
            DomainItemCell(cardConfig!!, showViewOnMap, onSelected)
        }
        // Single selection keeps at most one highlighted row, matching the index-based selection
        // done in the domainItems and selectedId setters.
        this.selectionModel = DomainItemSelectionModel()
        this.selectionModel.selectionMode = SelectionMode.SINGLE
        this.padding = EdgeInsets.all(2.0)
        this.verticalGap = 16.0
        this.isFocusTraversable = false
        this.onMouseClicked = null //Disable the default mouse click listener
    }

    private fun createEmptyDomainItemListLabel() = Label().apply {
        AnchorPane.setTopAnchor(this, 46.0)
        AnchorPane.setLeftAnchor(this, 0.0)
        AnchorPane.setRightAnchor(this, 0.0)
        AnchorPane.setBottomAnchor(this, 0.0)
        emptyDomainItemListLabel = this
        // Hidden at first; postLoadWorkorders shows it only when the filtered list is empty.
        this.isVisible = false
        this.alignment = Pos.CENTER
        this.text = getText(R.string.work_order_list_empty_hint)
        this.style = textStyle()
    }

    /**
     * Progress overlay shown while a saved query's work activities download; hideListView and
     * showListView switch between it and the list.
     */
    private fun createDownloadInProgressView() = VBox().apply {
        AnchorPane.setTopAnchor(this, 46.0)
        AnchorPane.setLeftAnchor(this, 0.0)
        AnchorPane.setRightAnchor(this, 0.0)
        AnchorPane.setBottomAnchor(this, 0.0)
        downloadInProgressView = this
        this.isVisible = false
        this.alignment = Pos.CENTER

        val progressIndicator = ProgressIndicator()
        val textLabel = Label().apply {
            this.alignment = Pos.CENTER
            this.textAlignment = TextAlignment.CENTER
            this.padding = EdgeInsets.symmetric(10.0, 15.0)
            this.text = getText(R.string.work_activities_downloading)
            this.isWrapText = true
            this.style = textStyle()
        }

        children.addAll(progressIndicator, textLabel)
    }

    /**
     * The empty-list hint is also hidden so it does not show through while a download is in
     * progress.
     */
    private fun hideListView() {
        this.listView.isVisible = false
        this.downloadInProgressView.isVisible = true
        this.emptyDomainItemListLabel.isVisible = false
    }

    private fun showListView() {
        this.listView.isVisible = true
        this.downloadInProgressView.isVisible = false
    }

    /**
     * Query picker for Cityworks pages: tapping it opens the saved-query popup, and it shows the
     * download state icon, the selected query title and a drop-down arrow.
     */
    private fun cityworksSortBar() = HBox().apply {
        this.prefHeight = 30.0
        this.prefWidth = 270.0
        this.setBackgroundColor(Colors.transparent)
        this.style = sortBarBorderStyle()
        this.alignment = Pos.CENTER

        this.onMouseClicked = EventHandler {
            showQueriesPopup(this)
        }

        queryDownloadStatusImage = ImageView(Image("queries_download_complete".imageUrl("General"))).apply {
            this.fitWidth = 20.0
            this.fitHeight = 20.0
            // ImageView has no padding, so this sets the sort bar's padding
            padding = EdgeInsets.only(15.0, 0.0, 8.0, 0.0)
            isPreserveRatio = true
        }
        selectedQueryLabel = Label().apply {
            this.prefWidth = 220.0
            this.padding = EdgeInsets.symmetric(1.0, 10.0)
            this.style = textStyle()
        }
        this.children.addAll(
            queryDownloadStatusImage,
            selectedQueryLabel,
            dropDownImage(this)
        )
    }

    /**
     * Sort picker for non-Cityworks pages; tapping it opens the sort popup, and the label shows
     * the current sort's display name.
     */
    private fun unitySortBar() = HBox().apply {
        this.prefHeight = 30.0
        this.prefWidth = 290.0
        this.setBackgroundColor(Colors.transparent)
        this.style = sortBarBorderStyle()
        this.alignment = Pos.CENTER
        this.onMouseClicked = EventHandler {
            showSortPopup(this)
        }

        selectedSortLabel = Label().apply {
            this.prefWidth = 240.0
            this.padding = EdgeInsets.symmetric(1.0, 10.0)
            this.style = textStyle()
        }
        this.children.addAll(
            selectedSortLabel,
            dropDownImage(this)
        )
    }

    /**
     * Creates the drop-down arrow, records it in dropDownImageView and sets the padding of the bar
     * that holds it.
     */
    private fun dropDownImage(box: HBox) = ImageView(Image("sort_drop_down_closed".imageUrl("General"))).apply {
        dropDownImageView = this
        fitWidth = 20.0
        fitHeight = 20.0
        box.padding = EdgeInsets.only(5.0, 0.0, 5.0, 0.0)
        isPreserveRatio = true
    }

    /**
     * Shows the open arrow while the popup is up and registers a handler that restores the closed
     * arrow when it hides, so it must be called after popup.show.
     */
    private fun toggleDropDownImage(popup: JFXPopup) {
        if (popup.isShowing) {
            dropDownImageView.image = dropDownImage(true)
        }
        popup.setOnHidden {
            dropDownImageView.image = dropDownImage(false)
        }
    }

    private fun getFilterImage(isFilterApplied: Boolean) =
        ImageView(Image((if (isFilterApplied) "filter_on" else "filter_off").imageUrl("General"))).apply {
            this.fitWidth = 25.0
            this.fitHeight = 25.0
            this.isPreserveRatio = true
        }

    private fun getCityworksSortImage() =
        ImageView(Image("sort_cityworks".imageUrl("General"))).apply {
            this.fitWidth = 25.0
            this.fitHeight = 25.0
            this.isPreserveRatio = true
        }

    /**
     * Maps a download state to the icon file for the query picker.
     */
    private fun downloadStatus(downloadStatus: CityworksQueriesDownloadStatus): Image {
        val downloadStateImageId = when (downloadStatus) {
            CityworksQueriesDownloadStatus.Download -> "queries_download"
            CityworksQueriesDownloadStatus.Downloading -> "queries_downloading"
            CityworksQueriesDownloadStatus.Downloaded -> "queries_download_complete"
            else -> ""
        }
        return Image(downloadStateImageId.imageUrl("General"))
    }

    private fun dropDownImage(isSortPopUpOpened: Boolean) =
        Image((if (isSortPopUpOpened) "sort_drop_down_open" else "sort_drop_down_closed").imageUrl("General"))

    /**
     * Does nothing until a sort configuration has been loaded by postLoadWorkorders, because the
     * sortable attributes come from it.
     */
    private fun showSortPopup(node: Node) {
        val popup = JFXPopup()
        val sortableAttributes = sortConfig?.getAllSortableAttributes() ?: return
        val page = SortPopoverPage(
            sortableAttributes,
            SortConfigCache.getCurrentSort(formDefinitionId),
            popup
        ) { sortOption: SortOption ->
            onSortDomainItemsEvent(sortOption)
        }
        popup.popupContent = page.getRoot()

        // Cityworks pages open the popup from the smaller image button, hence the different
        // offsets.
        var offsetX = 0.0
        var offsetY = 32.0
        if (isCityworksClassification) {
            offsetX = 20.0
            offsetY = 28.0
        }
        popup.show(
            node,
            JFXPopup.PopupVPosition.TOP,
            JFXPopup.PopupHPosition.RIGHT,
            offsetX,
            offsetY
        )
        // Cityworks pages skip the arrow toggle because their sort button has no drop-down arrow.
        if (!isCityworksClassification) {
            toggleDropDownImage(popup)
        }
    }

    /**
     * Opens the saved-query popup; the choice made there is ignored until the adapter holds loaded
     * data.
     */
    private fun showQueriesPopup(box: HBox) {
        val popup = JFXPopup()
        val page = ManageQueriesPopoverPage(
            setQueriesDisplayItems(),
            popup,
            { manageQueriesPopOverViewModel: ManageQueriesPopOverViewModel ->
                if (adapter?.originalListDataMap != null) {
                    // Downloaded queries switch the list right away, Download asks for
                    // confirmation through a dialog that onConfirm answers, and Downloading
                    // selects the query and shows the progress overlay.
                    when (manageQueriesPopOverViewModel.downloadStatus) {
                        CityworksQueriesDownloadStatus.Downloaded -> {
                            DomainItemListManager.setSelectedQueryId(manageQueriesPopOverViewModel.queryId)
                            setManageQueryButtonState(manageQueriesPopOverViewModel)
                            refreshList()
                        }
                        CityworksQueriesDownloadStatus.Download -> {
                            // Only one query download runs at a time, as tracked by
                            // AllActivitySync.downloadingQueryId.
                            if (AllActivitySync.downloadingQueryId != null) {
                                Platform.getInstance()
                                    .showToast("A Query download is already in progress", Toast.LENGTH_SHORT)
                            } else {
                                setManageQueryButtonState(manageQueriesPopOverViewModel)
                                // The tag and the query model travel with the dialog so onConfirm
                                // and onCancel can tell this dialog apart and recover the query.
                                BaseUiUtils.getInstance().show(
                                    DialogArgs<Any>(
                                        getText(R.string.cityworks_download_work_activities),
                                        getText(R.string.cityworks_download_work_activities_message)
                                    ).setOkButtonText(getText(R.string.cityworks_download_work_activities_download))
                                        .setCancelable(true)
                                        .setArg(manageQueriesPopOverViewModel)
                                        .setTag("DOWNLOAD_WORK_ACTIVITIES")
                                )
                            }
                        }
                        CityworksQueriesDownloadStatus.Downloading -> {
                            DomainItemListManager.setSelectedQueryId(manageQueriesPopOverViewModel.queryId)
                            setManageQueryButtonState(manageQueriesPopOverViewModel)
                            hideListView()
                        }
                        else -> {
                            showListView()
                            LogUtils.w("unknown query state $manageQueriesPopOverViewModel")
                        }
                    }
                }

            },
            ShowManageQueriesScreen
        )
        popup.popupContent = page.root

        popup.show(
            box,
            JFXPopup.PopupVPosition.TOP,
            JFXPopup.PopupHPosition.RIGHT,
            0.0, 32.0
        )
        toggleDropDownImage(popup)
    }

    /**
     * Updates the query picker's icon and label. With no item passed it looks up the currently
     * selected query among freshly built rows, and if none matches nothing changes.
     */
    fun setManageQueryButtonState(
        selectedQueryItem: ManageQueriesPopOverViewModel?,
        filteredCount: Int? = null
    ) {
        val manageQuery =
            selectedQueryItem ?: setQueriesDisplayItems().find { queryItem ->
                queryItem.queryId == DomainItemListManager.getSelectedQueryId()
            }

        manageQuery?.let { selectedQuery ->
            queryDownloadStatusImage.image =
                downloadStatus(selectedQuery.downloadStatus)

            if(selectedQuery.downloadStatus == CityworksQueriesDownloadStatus.Downloaded){
                // The count is taken in order from filteredCount, then for a saved query from its
                // cached count, else for the default query from the current list size.
                val count = filteredCount ?: run {
                    if (DomainItemListManager.getSelectedQueryId() == null
                        || DomainItemListManager.getSelectedQueryId() != -1
                    ) selectedQuery.count else domainItems.size
                }
                // The default title already carries a prefix, so it is cut after ") " and rebuilt,
                // for example "(12) My Inspections" with a count of 3 becomes "(3) My
                // Inspections". Other titles that already contain "(" are kept as they are.
                selectedQueryLabel.text =
                if(selectedQuery.queryId == -1)
                    "(${count}) ${selectedQuery.title.substringAfter(") ")}"
                else if(selectedQuery.title.contains("("))
                    selectedQuery.title
                else "(${count}) ${selectedQuery.title}"
            } else {
                // Queries that are not downloaded show "(--)" because no result count exists for
                // them yet.
                selectedQueryLabel.text =
                    "(--) ${selectedQuery.title}"
            }
        }
    }

    /**
     * Registers for events and refreshes cells; for Cityworks, a selected query that is not
     * downloaded or no longer exists sends the page back to the default query.
     */
    fun onResume() {
        // The guard stops a second register call when onResume runs without an onPause in between.
        // Sticky events posted while the page was paused are delivered on registration.
        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true
        }

        listView.refresh()

        if (isCityworksClassification) {
            val selectedQueryItem = setQueriesDisplayItems().firstOrNull { queryItem ->
                queryItem.queryId == DomainItemListManager.getSelectedQueryId()
            }

            if (selectedQueryItem?.downloadStatus != CityworksQueriesDownloadStatus.Downloaded) {
                DomainItemListManager.setSelectedQueryId(-1)
                reload()
                setManageQueryButtonState(null)
            }
        }
    }

    /**
     * Starts every page on the default query and creates the manager and adapter that the rest of
     * the page drives.
     */
    private fun viewDidLoad() {
        if (currentUnityClassification != null) {
            DomainItemListManager.resetSelectedQuery()
            DomainItemListManager.setSelectedQueryId(-1)
        }

        // Overrides the manager's result callback so results arrive in postLoadWorkorders.
        manager = object : DomainItemListManager() {
            /*
             *  Cityworks lists only accept results for the currently selected query.
             */
            override fun postLoadWorkOrders(domainItems: List<DomainItemListItem?>?, downloadQueryId: Int?) {
                if (isCityworksClassification) {
                    val selectedQueryId = DomainItemListManager.getSelectedQueryId()
                    // A query download that finishes after the user picked another query is
                    // dropped here, because its id no longer matches.
                    if (selectedQueryId != null && downloadQueryId == selectedQueryId) {
                        postLoadWorkorders(domainItems)
                        EventBus.getDefault().post(CWQueryChangedEvent())
                    }
                } else {
                    postLoadWorkorders(domainItems)
                }
            }
        }
        val l = manager?.classificationId
        // Whenever the adapter's data changes, it records the time, builds the filtered list and
        // hands it to the UI thread as display items; a null filtered list leaves the view as it
        // was.
        adapter = object : BaseDomainItemListAdapter<DomainItemListItem>(null, l) {
            override fun notifyDataSetChanged() {
                lastRefreshNanos = System.nanoTime()
                val domainItems = createFilteredItemList() ?: return
                Platform.getInstance().foreground {
                    this@DomainItemPage.domainItems = DomainItemsUtil.mapToDisplayItemsV3(domainItems)
                }
            }
        }
    }

    /**
     * Receives raw load results, possibly off the UI thread. It caches the default query's
     * unfiltered count, filters with the classification's parent filter, and updates the view and
     * configuration on the UI thread.
     */
    fun postLoadWorkorders(domainItems: List<DomainItemListItem?>?) {
        showListView()
        // Only loads of the default query update the cached default counts, and these counts are
        // unfiltered, for example 40 loaded items store 40 even if the filter keeps 10.
        if (DomainItemListManager.getSelectedQueryId() != null && DomainItemListManager.getSelectedQueryId() == -1) {
            defaultQueryCountMapByClassification[State.getInstance().currentClassificationId] =  domainItems?.size ?: 0
            queryCountMap[-1] = domainItems?.size ?: 0
        }
        val filteredDomainItems = mutableListOf<DomainItemListItem>()
        filterConfig = FilterConfigCache.getParentFilterConfig(manager?.classificationId)
        domainItems!!.forEach { domainItem: DomainItemListItem? ->
            if (DomainItemListFilter.matches(domainItem, filterConfig)) {
                filteredDomainItems.add(domainItem!!)
            }
        }
        // Three separate foreground blocks run in order: the list is set, then the empty hint,
        // then the adapter and the configuration.
        Platform.getInstance().foreground {
            this@DomainItemPage.domainItems = DomainItemsUtil.mapToDisplayItemsV3(filteredDomainItems)
        }
        Platform.getInstance().foreground {
            emptyDomainItemListLabel.isVisible =
                filteredDomainItems.isEmpty()
        }
        Platform.getInstance().foreground {
            // The adapter gets the unfiltered list, while the label is given the filtered size.
            adapter?.setItems(domainItems)
            setManageQueryButtonState(null, filteredDomainItems.size)
            formDefinitionId = manager?.formDefinitionId!!
            sortConfig = SortConfigCache.getSortConfig(formDefinitionId)
            val formDefinition = ConfigData.getFormDefinition(formDefinitionId)
            if (formDefinition != null) {
                cardConfig = formDefinition.parsedCardConfig
            }
            // Passes the parent filter configuration to the filter handler so the adapter filters
            // and sorts the newly loaded items.
            onFilterDomainItemsEvent(FilterDomainItemsEvent(filterConfig))
        }
    }

    /**
     * Finds the adapter row whose values contain an item with the given id, falling back to
     * selectedIndex when none does. Because break only leaves the inner loop, the last matching
     * row is kept.
     */
    private fun getIndexToUpdate(featureDetailId: Long, selectedIndex: Int): Int {
        var indexToUpdate = -1
        adapter?.listItems?.forEachIndexed { index, domainItemListItemMap ->
            for (domainItemListItem in domainItemListItemMap.values) {
                if ((domainItemListItem as DomainItemListItem).id == featureDetailId) {
                    indexToUpdate = index
                    break
                }
            }
        }
        if (indexToUpdate == -1) {
            indexToUpdate = selectedIndex
        }
        return indexToUpdate
    }

    /**
     * Refresh the list.
     *
     * Results arrive asynchronously through postLoadWorkOrders.
     */
    fun reload() {
        // The list is shown and stamped first so that events older than this reload are ignored by
        // isModifiedSince.
        showListView()
        lastRefreshNanos = System.nanoTime()
        // Loading is asynchronous, and the results arrive through the manager's postLoadWorkOrders
        // override.
        manager?.loadWorkOrders(null)
        setQueriesDisplayItems()
    }

    /**
     * Ignored until data is loaded; the chosen sort is stored per form definition so the next
     * filter pass and the next popup reuse it.
     */
    private fun onSortDomainItemsEvent(sortOption: SortOption) {
        if (adapter?.originalListDataMap == null) {
            return
        }
        updateSortButton(sortOption)
        SortConfigCache.setCurrentSort(formDefinitionId, sortOption)
        // Sorting runs off the UI thread, and the adapter's notifyDataSetChanged brings the result
        // back to the list.
        Platform.getInstance().background { adapter?.sort(sortOption) }
    }

    private fun updateSortButton(sortOption: SortOption) {
        selectedSortLabel.text = sortOption.getFullDisplayName()
    }

    private fun updateFilterButton(filterCount: Int) {
        // Any displayed filter count above zero switches the icon to the filter-on image.
        val isFilterApplied = filterCount > 0
        filterButton.graphic = getFilterImage(isFilterApplied)
    }

    /**
     * Builds a 25 × 25 button whose action runs onClick on the foreground, passing the button as
     * the anchor node for popups.
     */
    private fun imageButton(imageView: ImageView, onClick: (Node) -> Unit) =
        RaisedButton().apply {
            prefHeight = 25.0
            prefWidth = 25.0
            alignment = Pos.BASELINE_LEFT
            graphic = imageView
            onAction = EventHandler {
                Platform.getInstance().foreground { onClick(this) }
            }
        }

    /**
     * Re-reads the changed item with its related counts from the database and puts it into the
     * matching adapter row, or into the selected row when no row has that id.
     */
    @Subscribe(sticky = true)
    fun onRelatedDomainItemsUpdated(event: RelatedDomainItemListScreen.RelatedDomainItemsUpdatedEvent) {
        // The sticky event is removed so it is not delivered again the next time onResume
        // registers the page.
        EventBus.getDefault().removeStickyEvent(event)
        // Uses -1 when no row is selected.
        val selectedIndex = listView.selectionModel.selectedIndices.firstOrNull() ?: -1

        val domainItemToUpdate = DomainItem.findByIdWithRelatedCounts(event.id)
        if (domainItemToUpdate != null) {
            val indexToUpdate = getIndexToUpdate(event.id, selectedIndex)
            // The item is updated only when a row index was found and the adapter returns an item
            // for it.
            val domainItemListItem =
                if (indexToUpdate > -1) adapter?.getListItem(indexToUpdate) else null
            if (domainItemListItem != null) {
                domainItemListItem.setDomainItem(domainItemToUpdate)
            }
        }
        listView.refresh()
    }

    /**
     * Starts the confirmed download: the query is marked Downloading, the progress overlay is
     * shown, the query becomes the selected one, and the host's download callback is called.
     */
    @Subscribe
    fun onConfirm(confirmEvent: DialogConfirmEvent<*>) {
        if (confirmEvent.tag == "DOWNLOAD_WORK_ACTIVITIES") {
            val selectedQuery = confirmEvent.arg as ManageQueriesPopOverViewModel
            selectedQuery.downloadStatus = CityworksQueriesDownloadStatus.Downloading
            hideListView()
            setManageQueryButtonState(selectedQuery)
            DomainItemListManager.setSelectedQueryId(selectedQuery.queryId)
            downloadWorkActivities(selectedQuery)
        }
    }

    /**
     * A declined download restores the picker label to the currently selected query, with the
     * adapter's filtered count.
     */
    @Subscribe
    fun onCancel(cancelEvent: DialogCancelEvent<*>) {
        if (cancelEvent.tag == "DOWNLOAD_WORK_ACTIVITIES") {
            val filteredCount = adapter?.createFilteredItemList()?.size
            setManageQueryButtonState(null, filteredCount)
        }
    }

    /**
     * Reloads when the work-order change is newer than the last refresh, unless
     * isSelectedQueryItemValid has already reloaded.
     */
    @Subscribe(sticky = true)
    fun onWorkOrdersUpdatedEvent(event: WorkOrdersUpdatedEvent) {
        if (event.isModifiedSince(lastRefreshNanos)) {
            if (isSelectedQueryItemValid()) return
            reload()
        }
    }

    /**
     * For Cityworks pages, when the selected query id matches no current picker row, it falls back
     * to the default query, reloads and returns true; otherwise it returns false without side
     * effects.
     */
    fun isSelectedQueryItemValid(): Boolean {
        if (isCityworksClassification) {
            val selectedQueryItem = setQueriesDisplayItems().find { queryItem ->
                queryItem.queryId == DomainItemListManager.getSelectedQueryId()
            }

            if (selectedQueryItem == null) {
                DomainItemListManager.setSelectedQueryId(-1)
                reload()
                setManageQueryButtonState(null)
                return true
            }
        }
        return false
    }

    /**
     * Handles a change of the current domain item classification.
     */
    @Subscribe(sticky = true)
    fun onDomainItemClassificationChangedEvent(event: DomainItemClassificationChangedEvent) {
        // Removed first so a classification change is handled only once even though it is posted
        // as sticky.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.isModifiedSince(lastRefreshNanos)) {
            LogUtils.i("DomainItemPage.onDomainItemClassificationChangedEvent")
            currentUnityClassification =
                DomainItemClassification.findById(false, event.classificationId!!)
            // The form definition drives the card layout, so the cell factory is rebuilt below
            // with the new card configuration.
            formDefinitionId = ConfigData
                .getFormDefinition(currentUnityClassification!!.formDefinition).id
            val formDefinition = ConfigData.getFormDefinition(formDefinitionId)
            if (formDefinition != null) {
                cardConfig = formDefinition.parsedCardConfig
                val showViewOnMap =
                    State.getInstance()
                        .isActionAllowedForClassification(State.ClassificationAction.VIEW_ON_MAP)
                listView.setCellFactory {
                    DomainItemCell(cardConfig!!, showViewOnMap, onSelected)
                }
            }
            // Manager and adapter must both point at the new classification before reload, or
            // results would be loaded or filtered for the old one.
            manager?.classificationId = event.classificationId
            adapter?.setClassificationId(event.classificationId)
            // An existing query selection is kept across the change; only a missing one becomes
            // the default query.
            if (DomainItemListManager.getSelectedQueryId()== null) {
                DomainItemListManager.setSelectedQueryId(-1)
            }
            reload()
            if (currentUnityClassification!!.isCityworksClassification()) {
                setManageQueryButtonState(null)
            }
        }
    }

    /**
     * Applies a new filter: it stores the configuration, updates the sort label and filter icon,
     * then filters and sorts on a background thread and updates the query label with the filtered
     * count on the JavaFX thread.
     */
    @Subscribe(sticky = true)
    fun onFilterDomainItemsEvent(event: FilterDomainItemsEvent) {
        if (event.isModifiedSince(lastRefreshNanos)) {
            LogUtils.i("DomainItemPage.onFilterDomainItemEvent: $event")
            LogUtils.i("adapter.originalListDataMap: ${adapter?.originalListDataMap?.size} event.filterConfig ${event.filterConfig}")
            // Filtering before any data is loaded would have nothing to act on, so the event is
            // dropped.
            if (adapter?.originalListDataMap == null) {
                return
            }

            filterConfig = event.filterConfig
            val sortOption = SortConfigCache.getCurrentSort(formDefinitionId)
            updateSortButton(sortOption)
            // A null filter configuration leaves the filter icon unchanged.
            filterConfig?.getDisplayedFilterCount(false, 0L, 0L)?.let { displayedFilterCount ->
                updateFilterButton(displayedFilterCount)
            }
            filterConfigHashCode = filterConfig.hashCode()
            Platform.getInstance().background {
                adapter?.filter(filterConfig, false)
                adapter?.sort(sortOption)
                // The filtered size is taken after sorting, in the same background block, so the
                // label matches the list the adapter just produced.
                val enteredFilterCount = adapter?.createFilteredItemList()?.size
                javafx.application.Platform.runLater {
                    setManageQueryButtonState(null, enteredFilterCount)
                }
            }
        }
    }

    /**
     * Selected domain item event
     *
     * @param event SelectDomainItemEvent
     */
    @Subscribe(
        threadMode = ThreadMode.BACKGROUND,
        sticky = true,
        priority = 100
    )
    /**
     * Runs on an EventBus background thread with priority 100. It switches the current
     * classification, waits half a second, then on the JavaFX thread selects and reports every row
     * whose external id or numeric id string matches the event.
     */
    fun onSelectDomainItemEvent(event: SelectDomainItemEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        // The filtered count is cleared before the classification changes.
        State.getInstance().clearFilteredCount()
        State.getInstance().currentClassificationId = event.classificationId
        // Sleeping blocks only the EventBus background thread, not the JavaFX thread.
        Thread.sleep(500)
        javafx.application.Platform.runLater {
            val dataItems: List<Map<String, Any>>? = adapter?.listItems
            dataItems?.forEach { item ->
                val domainItemListItem: DomainItemListItem? = item["item"] as DomainItemListItem?
                domainItemListItem?.apply {
                    domainItem?.let { domainItem ->
                        if (domainItem.externalDomainItemId == event.domainItemId ||
                            domainItem.id.toString() == event.domainItemId
                        ) {
                            // The adapter row's index is used directly as the list view index, and
                            // onSelected gets true for rows chosen this way.
                            val indexSelected = dataItems.indexOf(item)
                            listView.scrollTo(indexSelected)
                            listView.focusModel.focus(indexSelected)
                            listView.selectionModel.select(indexSelected)
                            onSelected(listView.items[indexSelected], true)
                        }
                    }
                }
            }
        }
    }

    /**
     * After unregistering, no handler runs until onResume registers again, and sticky events
     * posted in between are then delivered.
     */
    fun onPause() {
        EventBus.getDefault().unregister(this)
        subscribed = false
    }

    private fun textStyle(): String =
        "-fx-text-fill: #252A2E; -fx-font-weight: 600; -fx-font-size: 16px;"

    private fun sortBarBorderStyle() =
        "-fx-border-width: 1 1 1 1; -fx-background-color: #ffffff; -fx-background-radius: 15px;"

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x") =
        "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

}
