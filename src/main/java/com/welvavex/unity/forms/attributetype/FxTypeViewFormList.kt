/*
 * Builds a form list view for one feature or domain item: a header with a title and a
 * view-all-on-map button, a sort bar, a progress bar and a list of FormListItem rows. createView
 * lays out the parts and starts fetchFormList, which reads the forms on a background thread and
 * then, on the foreground thread, sets the title count and passes the list to sort. sort splits
 * the items at the section headers, orders each group with a comparator from makeComparator, and
 * rebuilds the list with fresh headers through buildItemsList before putting it in the list view.
 * The fields hold the parts of the view built last, so the fetch callback and both sort buttons
 * first run that view's useThisView lambda. The sort option applied last is kept in
 * currentSortOption and reused by each fetch.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXPopup
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FormListItem
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.json.config.FormDefinitionJson
import com.welvavex.unity.json.config.formdefinition.SortConfig
import com.welvavex.unity.json.config.formdefinition.SortOption
import com.welvavex.unity.location.BaseGlobalLocationListener
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.domainitems.SortPopoverPage
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.map.ShowMapAssetsAndFormsEvent
import com.welvavex.unity.ws.HistoricFormsTask
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.task.TaskKt
import java.io.IOException
import java.util.Collections
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.WeakChangeListener
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import org.greenrobot.eventbus.EventBus

/**
 * Form list view
 */
class FxTypeViewFormList : FxTypeView<TypeFormList>(TypeFormList()) {
    /**
     * Id whose forms are listed; createView sets it to the historic forms id or to the feature's
     * id, and fetchFormList reads it on the background thread to pick which forms to load.
     */
    private var domainItemId: Long = 0
    private lateinit var filterView: Node
    private lateinit var sortButton: Button
    private lateinit var clearSortButton: Button
    private lateinit var root: BorderPane
    private lateinit var formListView: JFXListView<FormListItem>
    /**
     * Bound to the progress bar's visibility; createView sets it from whether a HistoricFormsTask
     * is running, and it is public so other code can show or hide the bar.
     */
    var formProgressVisibleProperty = SimpleBooleanProperty(true)
    private var lastRefreshNanos: Long = 0
    /**
     * Last list built by fetchFormList, headers included; it is null until the first fetch
     * finishes, so until then the sort buttons use an empty list and the map button sends null.
     */
    private var formList: List<FormListItem>? = null
    /**
     * Parsed by makeSortConfig on the first createView and reused by later builds; supplies the
     * sortable attributes and the default option.
     */
    private var sortConfig: SortConfig? = null

    /**
     * Option the list is ordered by; createView resets it on each build, and sort replaces it only
     * when a comparator could be made.
     */
    private var currentSortOption: SortOption? = null

    private lateinit var titleLabel: Label

    /**
     * True when the feature is a domain item whose work order type source is the inspection
     * activity source; it hides the map and sort buttons, keeps the title without a count and
     * selects the temporary id for new items.
     */
    private var isCityworksInspection = false

    private var stageHeightListener: ChangeListener<Number>? = null

    /**
     * Read-only and editable builds both go through createView, so they produce the same header,
     * sort bar and list.
     */
    override fun createReadonlyView(
        customFieldData: CustomFieldData?,
        featureDetail: FeatureDetail?
    ): Node {
        return createView(customFieldData, featureDetail, false)
    }

    /**
     * Reads the default sort config JSON with the shared mapper; on an IOException it logs and
     * returns null, so sortConfig stays null and the next createView parses again.
     */
    private fun makeSortConfig(): SortConfig? {
        var config: SortConfig? = null
        try {
            val mapper = JsonUtils.getSharedObjectMapper()
            config =
                mapper.readValue<SortConfig>(
                    FormDefinitionJson.DEFAULT_FORM_SORT_CONFIG,
                    SortConfig::class.java
                )
        } catch (e: IOException) {
            LogUtils.e("Error while parsing FormVerticalTabs Sort Config: ", e)
        }

        return config
    }

    override fun createEditableView(
        customFieldData: CustomFieldData?,
        geometryType: Geometry.Type?,
        featureDetail: FeatureDetail?,
        create: Boolean
    ): Node {
        return createView(customFieldData, featureDetail, true)
    }

    private fun createView(
        customFieldData: CustomFieldData?,
        featureInfo: FeatureDetail?,
        allowUpdates: Boolean
    ): BorderPane {
        // A new BorderPane on each call; the root field is pointed at it below, and useThisView
        // points the field back at it later.
        val root = BorderPane()
        // A list may build this field's view in two cells: the one it shows and, after it, one it only measures rows
        // with. The fields hold the view built last, so this view's fetch and sorts first make its parts theirs again.
        lateinit var useThisView: () -> Unit
        if (sortConfig == null) {
            sortConfig = makeSortConfig()
        }

        // Each build starts from the first sortable attribute, not from defaultSortOption;
        // updateSortButton shows the clear button whenever the two differ by display name.
        currentSortOption = sortConfig!!.allSortableAttributes[0]

        this.root = root
        // The historic forms id is used only when featureInfo's runtime class has exactly the
        // simple name FeatureDetail; any subclass lists forms under its own id.
        domainItemId = if (featureInfo != null && featureInfo::class.simpleName == FeatureDetail::class.simpleName) HISTORIC_FORM_WORK_ORDER_ID else featureInfo!!.id

        isCityworksInspection =
            featureInfo is DomainItemDetail
                    && ConfigData.getWorkOrderTypeSource(featureInfo.workOrderTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY

        val topVBox = VBox()
        // header
        val headerPane = BorderPane()
        headerPane.style = "-fx-padding: 10px;"
        val title = Label()
        titleLabel = title

        title.text =
            if (isCityworksInspection) {
                Platform.getInstance().getString(R.string.inspection_observations)
            } else {
                Platform.getInstance().getString(R.string.tab_title_forms)
            }
        val theme = Theme.of(BuildContext())
        title.setTextColor(theme.textTheme!!.subhead.color)
        title.alignment = Alignment.centerLeft
        title.maxWidth = java.lang.Double.MAX_VALUE
        title.prefHeight = 50.0
        title.styleClass.add("title")
        headerPane.left = title

        val rightHbox = HBox()
        val viewOnMapButton = RaisedButton()
        viewOnMapButton.setTextId(R.string.form_list_view_all_on_map)
        viewOnMapButton.styleClass.add("form-list-header-button")
        BorderPane.setMargin(viewOnMapButton, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
        if (isCityworksInspection) {
            viewOnMapButton.isVisible = false
        }
        // Posts the forms as a sticky event before pushing the map screen, so a subscriber that
        // registers when that screen opens still receives it.
        viewOnMapButton.setOnAction {
            val forms = formList?.filter { it.headerTitle == null } // skip the section header items
            EventBus.getDefault()
                .postSticky(ShowMapAssetsAndFormsEvent(false, forms, true, featureInfo))
            // Falls back to an empty screen title when there is no feature.
            val text = featureInfo?.displayText ?: ""
            Navigator.push(ShowMapScreen(text))
        }
        rightHbox.children.add(viewOnMapButton)
        headerPane.right = rightHbox
        // end header

        // sort bar
        val filterView = HBox()
        filterView.prefHeight = 36.0
        filterView.setBackgroundColor(Colors.grey.get(400))
        this.filterView  = filterView

        val sortButton = RaisedButton()
        this.sortButton = sortButton
        sortButton.prefHeight = 36.0

        if (isCityworksInspection) {
            sortButton.isVisible = false
        }
        sortButton.alignment = Pos.BASELINE_LEFT
        sortButton.setBackgroundColor(Colors.transparent)
        BorderPane.setMargin(sortButton, EdgeInsets.all(8.0))
        // The popup page gets every sortable attribute and the current option; its callback
        // receives the chosen option and re-sorts in this view.
        sortButton.setOnAction {
            val jfxPopup = JFXPopup()
            val list = sortConfig?.allSortableAttributes
            // The popup sorts whatever formList holds at the time of the click. Before the list is
            // loaded it sorts nothing and only keeps the option, which the load then sorts by.
            val sortPopoverPage = SortPopoverPage(list!!, currentSortOption!!, jfxPopup, { useThisView(); sort(formList ?: emptyList(), it) })
            val popupContent = sortPopoverPage.getRoot()
            jfxPopup.setPopupContent(popupContent)
            jfxPopup.show(
                sortButton,
                JFXPopup.PopupVPosition.TOP,
                JFXPopup.PopupHPosition.RIGHT,
                40.0,
                0.0
            )
        }

        val clearSortButton = RaisedButton()
        this.clearSortButton = clearSortButton
        clearSortButton.text = "X"
        clearSortButton.alignment = Pos.CENTER
        clearSortButton.prefHeight = 36.0
        // Hidden until updateSortButton applies a sort option other than the default.
        clearSortButton.isVisible = false;
        // Returns the list to the default sort option; once that sort succeeds, updateSortButton
        // hides this button again.
        clearSortButton.setOnAction {
            useThisView()
            sort(formList ?: emptyList(), sortConfig!!.defaultSortOption)
        }

        filterView.children.addAll(sortButton, clearSortButton)

        // progress bar to indicate forms are being loaded
        val progressBar = ProgressBar()
        progressBar.visibleProperty().bind(formProgressVisibleProperty)
        progressBar.prefHeight = 3.0
        progressBar.maxWidth = java.lang.Double.MAX_VALUE
        progressBar.progress = ProgressBar.INDETERMINATE_PROGRESS
        // Binding managed to visible makes the hidden bar give up its 3 pixels of height in the
        // VBox instead of leaving a gap.
        progressBar.managedProperty().bind(progressBar.visibleProperty())

        topVBox.children.addAll(headerPane, filterView, progressBar)
        root.top = topVBox
        formListView = JFXListView<FormListItem>()
        val listView = formListView
        // Assigned only here, after every part exists; the buttons and the fetch callback call it
        // later, which is why it is declared lateinit above.
        useThisView = { this.root = root; titleLabel = title; this.sortButton = sortButton; this.clearSortButton = clearSortButton; formListView = listView }
        // Each cell gets the id, title label, flag and feature of this build rather than the
        // shared fields, so cells keep pointing at their own view.
        formListView.setCellFactory { FormListItemCell(domainItemId, title, isCityworksInspection, featureInfo) }
        formListView.style = "-fx-background-insets: 0; -fx-padding: 0px;"
        formListView.selectionModel = NoSelectionModel()
        formListView.padding = EdgeInsets.all(0.0)
        formListView.verticalGap = 16.0

        formListView.scrollTo(0)
        root.center = formListView
        // The detail screen's header height is read once here; when the visible screen is not an
        // AssetDetailScreen it stays 0.
        val currentScreen = Navigator.visibleScreen()
        val detailScreen = currentScreen as? AssetDetailScreen
        var headerHeight = 0.0
        if (detailScreen != null){
            val headerPane = (detailScreen.borderPane?.top as BorderPane)
            headerHeight = headerPane.height
            // In full screen the header is the top of the center BorderPane; if that top is not a
            // BorderPane, the outer header height is kept.
            if (detailScreen.fullScreen) {
                val headerPaneFullScreen = (detailScreen.borderPane?.center as BorderPane)
                val fullScreenHeader =
                    headerPaneFullScreen.top as? BorderPane
                headerHeight = fullScreenHeader?.height ?: headerHeight
            }
        }
        // Example: a stage 800 high gives 800 - 134 = 666, and a read-only detail screen with a
        // header 120 high lowers it to 546.
        var prefHeight =
            Navigator.stage.height - 50 - 36 - 48  // subtract title height + filter height + tab height
        if (detailScreen != null && detailScreen.isReadOnly) {
            prefHeight = prefHeight  - headerHeight // subtract detail header height
        }
        root.prefHeight = prefHeight
        // On resize, headerHeight is the value measured when the view was built. It is not
        // measured again. The stage holds the listener weakly and this view holds it, so a view
        // no longer in use, or built again, leaves no listener on the stage.
        val heightListener = ChangeListener<Number> { _, _, newValue ->
            this.root.prefHeight =
                newValue.toDouble() - 50 - 36 - 48 - headerHeight
        }
        stageHeightListener = heightListener
        Navigator.stage.heightProperty().addListener(WeakChangeListener(heightListener))
        // fetchFormList returns at once and fills the list later, so the progress visibility below
        // is set before the forms arrive.
        fetchFormList(useThisView)
        formProgressVisibleProperty.value = TaskKt.isTaskRunning(HistoricFormsTask::class.simpleName)

        return root
    }

    /**
     * Loads the forms on a background thread and hands them to the foreground, where useView makes
     * the calling view's parts current before the title and list change. There are three cases:
     * the historic forms view lists only historic forms; an item with no parent lists only its own
     * forms; a child item lists a Current header, its forms, a Historic header and then the
     * historic forms not already present.
     */
    fun fetchFormList(useView: () -> Unit) {
        Platform.getInstance().background {
            val finalFormsList = arrayListOf<FormListItem>()
            var forms = arrayListOf<FormListItem>()
            // Forms are read for the module that is current when the background work runs.
            val currentModuleId = State.getInstance().currentModuleId
            val isHistoricFormView = domainItemId == HISTORIC_FORM_WORK_ORDER_ID
            val parentId = DomainItemRelationship.getParentId(domainItemId)
            val isWorkorderForm =
                !isHistoricFormView && parentId == null
            // Items with no parent never show historic forms, so the store is not queried for
            // them.
            val allHistoricForms = if (isWorkorderForm) {
                emptyList()
            } else {
                State.getInstance().getForms(Collections.singletonList(HISTORIC_FORM_WORK_ORDER_ID), currentModuleId, false)
            }
            if (!isHistoricFormView) {
                // this is not the historic forms tab so get the forms for "Current"
                val currentScreen = Navigator.visibleScreen()
                val detailScreen = currentScreen as? AssetDetailScreen
                val formManager = detailScreen?.formManager
                val currentFeatureDetail = detailScreen?.featureDetail
                // new Cityworks inspections keep their forms under the temporary work order ID
                forms =
                    if (isCityworksInspection && formManager != null && formManager.isCreate
                        && (currentFeatureDetail == null || currentFeatureDetail.status != BaseDomainItem.Status.DRAFT)) {
                        State.getInstance().getForms(Collections.singletonList(TEMP_WORK_ORDER_ID), currentModuleId, false) as ArrayList<FormListItem>
                    } else {
                        State.getInstance().getForms(Collections.singletonList(domainItemId), currentModuleId, false) as ArrayList<FormListItem>
                    }
                finalFormsList.addAll(forms)
                // Headers are added only for child items; index 0 puts Current first, and the
                // Historic header goes after the current forms.
                if (parentId != null) {
                    // add the historic items headers to the forms list
                    finalFormsList.add(
                        0,
                        FormListItem(
                            Platform.getInstance().getString(R.string.form_list_current_title)
                        )
                    )
                    finalFormsList.add(
                        FormListItem(
                            Platform.getInstance().getString(R.string.form_list_historic_title)
                        )
                    )
                }
            }
            // Historic forms already in the current list are skipped, judged by FormListItem
            // equality; for the historic view forms is empty, so every historic form is added.
            for (item in allHistoricForms) {
                if (!forms.contains(item)) {
                    finalFormsList.add(item)
                }
            }
            LogUtils.i("  loadChildWorkOrders forms created: ${finalFormsList.size}")
            Platform.getInstance().foreground {
                useView()
                //Check if the forms list should contain Historic forms header and current forms header
                //For Historic forms or WorkorderAssociated Form, Set the form list size directly.
                //For Forms from the 'Current' tab, update the title label with the adjusted forms count.
                var formSize = finalFormsList.size
                // Example: 3 current and 2 historic forms plus both headers give 7 items and a
                // count of 5. Both headers were added on this path, so the size is at least 2 and
                // the else branch only guards the subtraction.
                if (!isHistoricFormView && parentId != null) {
                    val genericForms = 2 // 2 section headers are added to the list
                    formSize = if (finalFormsList.size >= genericForms) (finalFormsList.size - genericForms) else finalFormsList.size
                }
                // Inspection lists keep their fixed title without a count.
                if (!isCityworksInspection) {
                    updateTitleLabelWithCount(formSize)
                }
                // Stored before sorting so later sort button clicks see the full list with its
                // headers.
                formList = finalFormsList
                sort(formList!!, currentSortOption!!)
                lastRefreshNanos = System.nanoTime()
            }
        }
    }

    /**
     * Builds the forms tab title with the count, shows it on the current view's title label and
     * posts the same text in a FormsListUpdatedEvent for subscribers outside this view.
     */
    private fun updateTitleLabelWithCount(formSize: Int) {
        val updatedTitleLabel = Platform.getInstance().getString(
            R.string.child_domain_item_and_count,
            Platform.getInstance().getString(R.string.tab_title_forms),
            formSize
        )
        titleLabel.text = updatedTitleLabel
        EventBus.getDefault().post(FormsListUpdatedEvent(updatedTitleLabel))
    }

    /**
     * Carries the new forms title with its count.
     */
    class FormsListUpdatedEvent(val title: String)

    /**
     * Does nothing when makeComparator returns null, leaving the list view items and
     * currentSortOption unchanged. Otherwise every item after a header whose title contains the
     * historic title goes into the historic group, earlier forms go into the current group, and
     * all header items are dropped and rebuilt. Example: [Current, A, B, Historic, C] gives
     * current [A, B] and historic [C], each sorted on its own, so a form never moves between
     * sections.
     */
    fun sort(formList: List<FormListItem>, sortOption: SortOption) {
        val comparator = makeComparator(sortOption)
        if (comparator != null) {
            // Pull the items out into separate lists
            val originalItems = arrayListOf<FormListItem>()
            val historicItems = arrayListOf<FormListItem>()
            var addToHistoric = false
            // when adding back after sorting, we need both lists, so that we can keep the same grouping
            for (item in formList) {
                val title = item.headerTitle
                if (!title.isNullOrEmpty()) {
                    val historicItem =
                        Platform.getInstance().getString(
                            R.string.form_list_historic_title
                        )
                    if (title.contains(historicItem)) {
                        addToHistoric = true
                    }
                }
                // Only items without a title are forms; an item whose title is empty is also
                // treated as a form.
                if (title.isNullOrEmpty()) {
                    if (addToHistoric) {
                        historicItems.add(item) // add the item to the list of historical items
                    } else {
                        originalItems.add(item) // add the item to the list of original items
                    }
                }
            }
            //sort original items and historic items
            Collections.sort(originalItems, comparator)
            Collections.sort(historicItems, comparator)
            //add the sorted items back into the list with their headers
            val sortedFormsList =
                buildItemsList(addToHistoric, originalItems, historicItems)

            // setAll swaps all rows in one change.
            formListView.items.setAll(sortedFormsList)
            currentSortOption = sortOption
            updateSortButton(currentSortOption!!)
        }
    }

    /**
     * Headers are written only when a historic header was seen; without one the result is the
     * sorted forms alone, so a list whose only header is Current comes back without it.
     */
    private fun buildItemsList(
        addToHistoric: Boolean,
        originalItems: MutableList<FormListItem>,
        historicItems: MutableList<FormListItem>
    ): ArrayList<FormListItem> {
        val finalFormList = arrayListOf<FormListItem>()
        if (addToHistoric) {
            // add current section header
            finalFormList.add(FormListItem(Platform.getInstance().getString(R.string.form_list_current_title)))
            // add current forms
            for (formListItem in originalItems) {
                finalFormList.add(formListItem)
            }
            // add historic section header
            finalFormList.add(FormListItem(Platform.getInstance().getString(R.string.form_list_historic_title)))
            // add historic forms
            for (formListItem in historicItems) {
                finalFormList.add(formListItem)
            }
        } else {
            for (formListItem in originalItems) {
                finalFormList.add(formListItem)
            }
        }
        return finalFormList
    }

    private fun updateSortButton(sortOption: SortOption) {
        sortButton.text = sortOption.fullDisplayName
        // Layout and CSS are applied at once so the parent sizes to the new label text without
        // waiting for the next pulse.
        sortButton.parent.layout()
        sortButton.parent.applyCss()
        clearSortButton.isVisible = sortOption.fullDisplayName != sortConfig?.defaultSortOption?.fullDisplayName // Show clear button only when user selects non-default sort option
    }

    /**
     * Maps the option's column name to a comparator and reverses it for descending order; an
     * unknown column, or distance with no known location, gives null.
     */
    private fun makeComparator(sortOption: SortOption): Comparator<FormListItem>? {
        var comparator: Comparator<FormListItem>? = null
        when (sortOption.columnName) {
            "formId" -> comparator = makeFormIdComparator()

            "date" -> comparator = makeDateComparator()

            "distance" -> comparator = makeDistanceComparator()

            "formType" -> comparator = makeFormTypeComparator()
        }

        if (comparator == null) {
            return null
        }

        if (!sortOption.isAscending) {
            comparator = Collections.reverseOrder(comparator)
        }

        return comparator
    }

    private fun makeFormIdComparator(): Comparator<FormListItem> {
        return Comparator { lhs, rhs ->
            val lhsId = lhs.serverId ?: lhs.id
            val rhsId = rhs.serverId ?: rhs.id
            java.lang.Long.compare(lhsId!!, rhsId!!)
        }
    }

    private fun makeDateComparator(): Comparator<FormListItem> {
        return Comparator { lhs, rhs ->
            rhs.lastUpdatedDate?.let { lhs.lastUpdatedDate?.compareTo(it) ?: 0 } ?: 0
        }
    }

    /**
     * Uses the latest position from the location listener to get a proximity comparator from the
     * map utils; with no position it logs, shows an error dialog and returns null, so the sort is
     * skipped.
     */
    private fun makeDistanceComparator(): Comparator<FormListItem>? {
        val currentPosition = BaseGlobalLocationListener.getInstance(true)!!.getLatestPositionMetaData()
        if (currentPosition != null) {
            return BaseMapUtils.getInstance<Any, Any, Any>()
                .getFeatureListItemProximityComparator(currentPosition)
        } else {
            LogUtils.w("Cannot sort by proximity with no current location")
            BaseUiUtils.getInstance().show(
                DialogArgs<Any>(
                    Platform.getInstance().getString(R.string.er_no_location_title),
                    Platform.getInstance().getString(R.string.er_no_location)
                ).setError(true)
            )
        }

        return null
    }

    /**
     * Orders by the form definition's formType, falling back to the feature's description and then
     * to the definition's description.
     */
    private fun makeFormTypeComparator(): Comparator<FormListItem> {
        return Comparator { lhs, rhs ->
            val lhsFormTypeName = lhs.featureInfo?.description ?: lhs.formDefinition.description
            val rhsFormTypeName = rhs.featureInfo?.description ?: rhs.formDefinition.description
            (lhs.formDefinition.formType ?: lhsFormTypeName).compareTo(rhs.formDefinition.formType ?: rhsFormTypeName)
        }
    }

    companion object {
        // work order id under which historic forms are stored
        private const val HISTORIC_FORM_WORK_ORDER_ID = -9223372036854775698L

        // temporary work order id used while a domain item is being created
        private const val TEMP_WORK_ORDER_ID = -9223372036854775688L
    }

}
