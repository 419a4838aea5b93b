/*
 * Shows one feature detail (an asset, a form or a domain item) as a paged JavaFX form. A page list
 * sits on the left and the field cells of the selected page fill the centre. For the summary page
 * of a scoring form, a summary pane replaces the cells. A detail header can sit on top, and
 * full-screen mode adds a navigation toolbar and a status bar. The FxFormManager holds the shared
 * state: the feature detail, the current page index, and the read-only and create flags. The
 * page-list selection listener, initUiForFeatureDetail and the event handlers all rebuild cells
 * through the companion's createListOfCells, which also fills the companion-level signature data
 * read by onSignatureUserSelected. In edit mode, Save runs editFeature, then any pre-save script,
 * then saveFeatureAfterScript, which checks required fields and geometry before it saves and
 * leaves the screen.
 */
package com.welvavex.unity.ui.forms

import android.widget.Toast
import com.jfoenix.controls.JFXListView
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.StringUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.getNavToolBarBackgroundColor
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.SyncCompleteEvent
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.common.InspectionAllAttributes
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes
import com.welvavex.unity.config.ActionsConfig
import com.welvavex.unity.data.AssetDetail
import com.welvavex.unity.data.BaseDomainItemDetail
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.data.FormListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.MapState
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.forms.BaseAttributesManager
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.CustomFieldPage
import com.welvavex.unity.forms.FormManager
import com.welvavex.unity.forms.FxFormHelper
import com.welvavex.unity.forms.attributetype.CityworksTasksListPage
import com.welvavex.unity.forms.attributetype.FxTypeFactory
import com.welvavex.unity.forms.attributetype.FxTypeView
import com.welvavex.unity.forms.attributetype.FxTypeViewDouble
import com.welvavex.unity.forms.attributetype.FxTypeViewFormList
import com.welvavex.unity.forms.attributetype.FxTypeViewInteger
import com.welvavex.unity.forms.attributetype.FxTypeViewSignatures
import com.welvavex.unity.forms.attributetype.FxTypeViewString
import com.welvavex.unity.forms.events.AttachmentDownloadCompleteEvent
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.forms.events.FormSavedEvent
import com.welvavex.unity.forms.events.SignatureUserSelectedEvent
import com.welvavex.unity.forms.events.UpdatePageTitleEvent
import com.welvavex.unity.forms.events.WachsTorqChartModifiedEvent
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.json.formsummary.Summary
import com.welvavex.unity.location.BaseGlobalLocationListener
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.location.FxLocationUtils
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.appscreen.BaseMapScreen
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.bars.StatusBar
import com.welvavex.unity.ui.domainitems.DomainItemDetailHeader
import com.welvavex.unity.ui.domainitems.RelatedDomainItemListScreen
import com.welvavex.unity.ui.map.LocateMapFeatureEvent
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.ui.utils.FxBaseAlert
import com.welvavex.unity.util.MediaUtils
import com.welvavex.unity.util.UserIdHelper
import com.welvavex.unity.ws.HistoricFormAttachmentTask
import com.welvavex.unity.ws.HistoricFormsTask
import com.welvavex.unity.ws.SyncManager
import com.welvavex.util.PopScreenStateEvent
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.arcgis.FxPositionMetaData

import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.embed.swing.SwingFXUtils
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ScrollPane
import javafx.scene.control.SelectionMode
import javafx.scene.image.Image
import javafx.scene.layout.BorderPane
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import javafx.stage.StageStyle

import javax.imageio.ImageIO

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * featureDetail can be null when the screen is built from a manager that already carries its
 * detail. formPage is an index into the page list as shown, which for scoring forms starts with a
 * summary entry. fullScreen wraps the layout with a toolbar and a status bar. When no manager is
 * passed, each screen gets its own new FxFormManager.
 */
class AssetDetailScreen(var featureDetail: FeatureDetail?, val isReadOnly: Boolean, val formPage: Int, val parentEditable: Boolean, var fullScreen: Boolean, val formManager: FxFormManager = FxFormManager()) : Screen() {

    /**
     * True only while the selected entry of a scoring form is the summary page (id 0). The summary
     * node's visibility is bound to this property and the cell list's visibility to its negation,
     * so exactly one of the two is shown.
     */
    private val isScoringPage = SimpleBooleanProperty(false)
    /**
     * Cache of related screens, keyed by column name. A null value records that the column was
     * seen and is not a domain-items field, so containsKey separates "not seen yet" from "not
     * related". Entries survive page switches, so each RelatedDomainItemListScreen keeps its state
     * and receives resume, pause and destroy calls from this screen.
     */
    private val relatedScreens = HashMap<String, Screen?>()

    /**
     * The manager is seeded only when it has no detail yet, so a manager passed in with its own
     * detail keeps it. The global listener's captured points are then set from the feature
     * geometry, or cleared when there is none. The page index and the read-only and
     * parent-editable flags are written to the manager in every case.
     */
    init {
        if (this.featureDetail != null && this.formManager.featureDetail == null) {
            this.formManager.featureDetail = this.featureDetail
            if (this.featureDetail?.geometry != null) {
                val points = BaseMapUtils.toPoints(this.featureDetail?.geometry)
                FxGlobalLocationListener.getInstance(false)!!.setCapturedPoints(points as List<FxPositionMetaData>)
            } else {
                FxGlobalLocationListener.getInstance(false)!!.setCapturedPoints(null)
            }
        }
        this.formManager.currentFormPage = formPage
        this.formManager.isReadOnly = isReadOnly
        this.formManager.isParentEditable = parentEditable
    }

    /**
     * Assigned at the end of _buildNode. The Save action calls requestFocus on it, so that action
     * needs the node to have been built.
     */
    private lateinit var root: Parent
    /** The work order type ID */
    var workOrderTypeId: Long = 0
    /**
     * Refers to the same JFXListView as pagesView; both are set in _buildNode.
     */
    private var formPagesList: JFXListView<FormPage>? = null
    /**
     * Set in _buildNode. Its items are replaced by a new FilteredList over fullListOfCells each
     * time the cells are rebuilt, so it must exist before initUiForFeatureDetail runs.
     */
    lateinit var formCellList: JFXListView<FormCellItem>
    private var formSummaryNode: FormSummaryScreen? = null
    /**
     * One FormPage per feature page. It stays null until initUiForFeatureDetail runs, and
     * updateViews uses that null to trigger the first initialisation. For scoring forms,
     * setItemsIntoPagesView shifts the ids of these entries by one.
     */
    private var formPages: List<FormPage>? = null
    /**
     * Unfiltered cells of the current page. The visible list in formCellList is a filtered view
     * over it, and updateViews touches every cell here, including hidden ones.
     */
    private var fullListOfCells: ObservableList<FormCellItem>? = null
    private var pagesView: JFXListView<FormPage>? = null
    private var navigationToolbar: NavigationToolbar? = null
    private var actionsView: ScrollPane? = null

    private var attachmentsCount = 0

    /**
     * Set by refresh when a sync removed the feature. The back handler passes it to
     * confirmBeforeLeave.
     */
    private var featureGone = false
    /**
     * Guards the EventBus register and unregister calls in onResume and onPause, so the screen is
     * never registered twice.
     */
    var subscribed = false

    var domainItem: DomainItem? = null
    var domainItemDetail: DomainItemDetail? = null
    var classification: DomainItemClassification? = null
    var workOrderTypeData: WorkOrderTypeData? = null

    /**
     * Last time data is reloaded.
     */
    private var lastRefreshNanos: Long = 0

    /**
     * When true, the read-only layout gets no detail header and the toolbar gets no show-on-map
     * action.
     */
    @JvmField
    var domainItemContext = false
    /**
     * Set by scrollToMandatoryField and cleared by the next updateViews run, which then scrolls to
     * the first field with an error.
     */
    var isRequiredForceScroll = false
    /**
     * Built only for read-only screens outside a domain-item context. While its VBox is visible,
     * the toolbar title is left blank.
     */
    var domainItemDetailsHeader: DomainItemDetailHeader? = null
    private var statusBar: StatusBar? = null
    /**
     * The small "Back to Unity" window shown while driving directions are open. The main stage's
     * focus listener closes it.
     */
    internal var secondaryStage: Stage? = null

    /**
     * Builds the detail from a list item through FormManager.loadFeatureDetail, then defers to the
     * primary constructor.
     */
    constructor(featureListItem: FeatureListItem, isReadOnly: Boolean, formPage: Int, parentEditable: Boolean, fullScreen: Boolean) : this(FormManager.loadFeatureDetail(featureListItem), isReadOnly, formPage, parentEditable, fullScreen)

    /**
     * Passes a null detail so that init leaves the manager's own detail alone. The page comes from
     * initialFormPage, and the screen is always full screen.
     */
    constructor(formManager: FxFormManager) : this(null, formManager.isReadOnly, formManager.initialFormPage, formManager.isParentEditable, true, formManager)

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
        return "Images/" + xcassetName + ".xcassets/" + this + ".imageset/" + this + nameSuffix + ".png"
    }

    /**
     * Builds the page titles and the current page's cells, then fills the page list on the
     * foreground thread. It is called from _buildNode when a detail exists, or later from
     * updateViews while formPages is still null.
     */
    private fun initUiForFeatureDetail() {
        val feature = formManager.featureDetail

        val fieldPages = feature.pages
        // Each title comes from FormManager.makePageTitle, with edit mode passed as !isReadOnly. A
        // null title becomes an empty string.
        formPages = fieldPages.mapIndexed { index, customFieldPage ->
            if(formManager.featureDetail == null) {
                FormPage(index, customFieldPage.description)
            } else {
                FormPage(
                    index,
                    FormManager.makePageTitle(customFieldPage, formManager.featureDetail, !isReadOnly) ?: ""
                )
            }
        }

        attachmentsCount = formManager.featureDetail.formWideAttachments.size

        fullListOfCells = createListOfCells()
        // Writes to formCellList, so this needs the list view created in _buildNode first.
        formCellList.items = createVisibleListOfCells(fullListOfCells!!)

        (Platform.getInstance() as FxPlatform).foreground(true) {
            setItemsIntoPagesView(feature)

            pagesView?.isVisible = formPages!!.size > 1 //If more than 1 page, show form page list
            pagesView?.selectionModel?.select(formPage) // initialize form selection state from formPage
            pagesView?.refresh()
        }
    }

    /**
     * For scoring forms, a summary entry with id 0 goes first and every page id moves up by one,
     * so ids match list positions. For example, pages 0 and 1 become 1 and 2. The shift changes
     * formPages in place, so every caller rebuilds formPages before calling this.
     */
    private fun setItemsIntoPagesView(feature: FeatureDetail) {
        if (feature is FormDetail && feature.isScoringEnabled) {
            val summaryPage = FormPage(0, getText(R.string.form_summary_tab_title))
            formPages?.forEach {
                it.id += 1
            }
            pagesView?.items?.let {
                // Clears the list before refilling it, so repeated calls do not stack summary
                // entries.
                it.setAll(listOf())
                it.add(summaryPage)
                formPages?.let { pages -> it.addAll(pages) }
            }
        } else {
            pagesView?.items?.setAll(formPages)
        }
    }
    /**
     * Turns the selected list index back into a feature page index. On a scoring form, index 2
     * maps to pages[1]. Index 0, the summary, stays 0, so the first real page's cells are built
     * behind the hidden summary pane.
     */
    private fun createListOfCells(): ObservableList<FormCellItem> {
        var currentPage = formManager.currentFormPage
        if(formManager.featureDetail is FormDetail && formManager.featureDetail.isScoringEnabled) {
            if (currentPage > 0) {
                currentPage -= 1
            }
        }
        // Delegates to the companion builder with the chosen page's field order and the feature's
        // attribute map.
        val list = createListOfCells(
            formManager as BaseAttributesManager<*>,
            formManager.featureDetail.pages[currentPage].fieldNames,
            formManager.featureDetail.attributes
        )

        // The first time a column is seen, a domain-items field gets a new
        // RelatedDomainItemListScreen, built with the page index current at that moment, and any
        // other field is cached as null. On later rebuilds the cached screen is reattached to the
        // fresh cell.
        list.forEach { item ->
            if (!relatedScreens.containsKey(item.columnName)) {
                val type = item.customFieldData?.attributeDefinition?.fieldType

                if (type == FieldType.FieldTypeDomainItems) {
                    // --------------------------------------------------------
                    // Replace list view with related domain item list view
                    // --------------------------------------------------------
                    item.relatedScreen = RelatedDomainItemListScreen(item.customFieldData!!, formManager.featureDetail, !formManager.isReadOnly, currentPage)
                    relatedScreens[item.columnName] = item.relatedScreen
                } else {
                    relatedScreens[item.columnName] = null
                }
            } else {
                item.relatedScreen = relatedScreens[item.columnName]
            }
        }

        return list
    }

    /**
     * The predicate is VisibleCellFilter. Because the full list's extractor includes
     * visibleProperty, a cell that changes visibility is re-tested without a rebuild.
     */
    private fun createVisibleListOfCells(fullList: ObservableList<FormCellItem>): FilteredList<FormCellItem> {
        return FilteredList(fullList) {
            VisibleCellFilter(it)
        }
    }

    /**
     * The domain-item type id is passed to the manager only when set, for example by
     * editButtonPressed for work orders, and before the manager's onCreate.
     */
    override fun onCreate() {
        if (workOrderTypeId != 0L) {
            formManager.setDomainItemTypeId(workOrderTypeId)
        }
        formManager.onCreate(this, true)
    }

    /**
     * Does nothing once the screen is destroyed. Otherwise it registers for events, resets the
     * last focused attribute id to Long.MIN_VALUE, resumes the related screens and refreshes.
     * Full-screen instances also post a sticky WorkOrdersUpdatedEvent.
     */
    override fun onResume() {
        if (destroyed) {
            return
        }
        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true
        }
        this.formManager.onResume(this)

        FormCellUtils.lastFocusedCustomFieldAttributeId = Long.MIN_VALUE
        BaseGlobalLocationListener.getInstance(true)
        relatedScreens.values.forEach { it?.onResume() }

        onRefresh()

        if (fullScreen) {
            EventBus.getDefault().postSticky(WorkOrdersUpdatedEvent())
        }
    }

    /**
     * Mirrors onResume: the manager pauses, the screen leaves the EventBus if registered, and the
     * cached related screens pause.
     */
    override fun onPause() {
        this.formManager.onPause()

        if (subscribed) {
            EventBus.getDefault().unregister(this)
            subscribed = false
        }
        relatedScreens.values.forEach { it?.onPause() }
    }

    /**
     * Alerts are cleared only for edit screens. The status bar exists only in full-screen mode,
     * hence the safe call. Related screens are destroyed before the base class runs its own
     * teardown.
     */
    override fun onDestroy() {
        if (!isReadOnly) {
            FxBaseAlert.clear()
        }

        statusBar?.onDestroy()

        relatedScreens.values.forEach { it?.onDestroy() }

        super.onDestroy()
    }

    /**
     * Updates the navigation toolbar
     * @param hideShowOnMap - hides the show-on-map button
     */
    internal fun updateNavigationToolbar(hideShowOnMap: Boolean = false) {

        // Does nothing until both the toolbar and the detail exist. Read-only screens get map,
        // locate, edit, sync, directions and delete actions as their rules allow, while edit
        // screens get only Save. The lists are rebuilt from scratch on every call, including each
        // updateViews run and each header event.
        if (null != navigationToolbar && formManager.featureDetail != null) {
            val actions = ArrayList<ActionItem>()
            val overflowActions = ArrayList<ActionItem>()
            if (formManager.isReadOnly) {
                if (!hideShowOnMap && !domainItemContext) {
                    var id = R.string.action_show_on_map
                    var img = Image("menu_show_on_map_normal".imageUrl("Menu"))
                    // True for AssetDetail, or when the runtime class name is exactly
                    // FeatureDetail, so other subclasses do not match. It switches the label and
                    // icon to view-on-map and asks the map to show child work orders.
                    val showChildDetail =
                        formManager.featureDetail is AssetDetail || formManager.featureDetail::class.simpleName == FeatureDetail::class.simpleName

                    if (showChildDetail) {
                        id = R.string.form_menu_view_on_map
                        img = Image("menu_view_map".imageUrl("Menu"))
                    }

                    // Forms never get the show-on-map action, even when the flags above allow it.
                    if (formManager.featureDetail !is FormDetail) {
                        actions.add(
                            ActionItem(
                                null,
                                id,
                                img,
                                true
                            ) {
                                // Posted as sticky so the ShowMapScreen pushed next still receives
                                // it after it subscribes.
                                EventBus.getDefault().postSticky(
                                    LocateMapFeatureEvent().setFullScreen(true)
                                        .setClearsMap(true).setMapState(
                                            MapState()
                                                .setHighlightFeature(formManager.featureDetail.createFeatureListItem())
                                                .setShowChildWorkOrders(showChildDetail)
                                        )
                                )

                                Navigator.push(ShowMapScreen())
                            }
                        )
                    }
                }
                // Locate is added for every read-only screen, including forms and domain-item
                // contexts. It asks the map to search child domain items with the compass shown.
                actions.add(
                    ActionItem(
                        null,
                        R.string.form_menu_locate,
                        Image("menu_compass_normal".imageUrl("Menu")),
                        true
                    ) {
                        val showChildWorkOrders = formManager.featureDetail is AssetDetail
                        EventBus.getDefault().postSticky(
                            LocateMapFeatureEvent().setFullScreen(true)
                                .setClearsMap(true).setMapState(
                                    MapState()
                                        .setHighlightFeature(formManager.featureDetail.createFeatureListItem())
                                        .setShowChildWorkOrders(showChildWorkOrders)
                                        .setSelectState(MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS)
                                        .setCompassVisible(true)
                                        .setDomainItemContext(true)
                                    // Add extra state properties specific to the Asset view here if needed.
                                )
                        )

                        Navigator.push(ShowMapScreen())
                    }
                )

                // Edit is offered only for non-asset details that are assigned to the current
                // user, and only when editing is allowed either by classification or by the
                // detail's work order type. A null assignee never matches.
                val currentUserId = State.getInstance().currentUserId
                val assignedToUserId = UserIdHelper.getAssignedToUserId(formManager.featureDetail)

                var woTypeId: Long? = null
                if (formManager.featureDetail is BaseDomainItemDetail) {
                    woTypeId = (formManager.featureDetail as BaseDomainItemDetail).workOrderTypeId
                }

                val isEditActionAllowed: Boolean = State.getInstance().isActionAllowedForClassification(State.ClassificationAction.EDIT)
                        || State.getInstance().isActionAllowedForWoType(State.ClassificationAction.EDIT, woTypeId)

                if (formManager.featureDetail !is AssetDetail) {
                    if (assignedToUserId != null && assignedToUserId == currentUserId) {
                        if (isEditActionAllowed) {
                            actions.add(
                                ActionItem(
                                    null,
                                    R.string.nav_edit,
                                    Image("menu_edit_normal".imageUrl("Menu")),
                                    true
                                ) {
                                    // The edit screen is opened from inside SyncManager's
                                    // syncSafeOperationNoException block, on the foreground
                                    // thread.
                                    SyncManager.getInstance().syncSafeOperationNoException(false) { // Edit button
                                        Platform.getInstance().foreground {
                                            editButtonPressed()
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
                // The sync trigger is appended after the other main actions in read-only mode.
                actions.add(ActionsConfig.triggerSyncActionItem)

                // Driving directions appear only on Windows, and only in the overflow menu.
                if (Platform.isWindows()) {
                    overflowActions.add(
                        ActionItem(null, R.string.get_directions, Image("menu_directions_normal".imageUrl("Menu")), false) {

                            LogUtils.i("Launching driving directions for feature: ${featureDetail?.displayText}")

                            // Nothing happens without geometry. The focus listener is attached
                            // before launching, so the return to the main stage is caught; it then
                            // closes the back window and removes itself, firing only once.
                            if (featureDetail?.geometry != null) {

                                Navigator.stage.focusedProperty().addListener(object : ChangeListener<Boolean> {
                                    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean?) {
                                        if (newValue == true) {
                                            // Back in the app, the back button is no longer needed
                                            secondaryStage?.close()
                                            Navigator.stage.focusedProperty().removeListener(this)
                                        }
                                    }
                                })

                                onLaunchTheBackButton() // launch back button to switch back to Unity properly
                                FxLocationUtils.launchDrivingDirections(featureDetail)
                            }
                        }
                    )
                }

                // Delete appears only for forms, and only when State allows it for the linked work
                // order and form definition. Confirming posts PopScreenStateEvent to leave the
                // screen.
                if (formManager.featureDetail is FormDetail) {
                    val formDetail = formManager.featureDetail as FormDetail
                    val shouldShowMenu = State.getInstance().shouldShowDeleteOption(formDetail.linkedWorkOrderId, formDetail.formDefinitionId)

                    if (shouldShowMenu){
                        overflowActions.add(ActionItem(
                            null,
                            R.string.form_menu_delete,
                            Image("menu_sync_normal".imageUrl("Menu")), false) {

                            LogUtils.i("Delete Button pressed")
                            val item = formManager.featureDetail.createFeatureListItem() as FormListItem
                            FxFormHelper.confirmDeleteForm(item) {
                                EventBus.getDefault()
                                    .post(PopScreenStateEvent("Form has been deleted."))
                            }
                        })
                    }
                }

            } else { // is edit form
                // Moves focus to the root first, so the field being edited loses focus before
                // editFeature reads the detail.
                actions.add(ActionItem(null, R.string.save, Image("tick".imageUrl("General")), false) {
                    root.requestFocus()
                    editFeature()
                })
            }
            // Applies both action lists. The title is blank while the detail header is visible and
            // otherwise comes from the manager, with null becoming empty.
            navigationToolbar?.run {
                this.actions = actions
                this.overflowActions = overflowActions

                val headerBox = domainItemDetailsHeader?.headerVBox
                if (headerBox != null && headerBox.isVisible) {
                    title = ""
                } else {
                    title = formManager.title ?: ""
                }

            }
        }
    }

    /**
     * Shows a transparent, always-on-top 100 by 80 window, 160 pixels left of the primary screen's
     * right edge and 120 from the top. Its button focuses the main stage, which fires the listener
     * that closes this window.
     */
    private fun onLaunchTheBackButton() {
        val stage = Stage(StageStyle.TRANSPARENT)
        stage.width = 100.0
        stage.height = 80.0

        stage.x = javafx.stage.Screen.getPrimary().visualBounds.width - 160.0
        stage.y = 120.0
        stage.isMaximized = false
        stage.isResizable = false
        stage.isAlwaysOnTop = true

        val button = Button("Back to Unity")
        button.setOnMouseClicked { Navigator.stage.requestFocus() }

        stage.scene = Scene(button)

        stage.show()

        secondaryStage = stage
    }

    /**
     * Uses this screen's own featureDetail, not the manager's. Screens built from a manager
     * therefore get the default toolbar colour, while domain-item details get their
     * classification's colour.
     */
    override fun buildNavigationToolbar(): NavigationToolbar? {
        //JFX - set proper background color
        val color = if (featureDetail is DomainItemDetail) {
            getNavToolBarBackgroundColor(classificationIdFromWorkOrderTypeId())
        } else {
            Colors.navigationToolbarColor
        }

        val curScreen = Navigator.visibleScreen()
        // When the visible screen is a map screen with search results, the toolbar uses blue 700
        // instead of the computed colour.
        val isMapScreenSearchResultsVisible = (curScreen is BaseMapScreen) && curScreen.searchResultLevels.size > 0

        // Paints the header with the same colour as a side effect and reads its visibility. With
        // no header, the value is false.
        val isDomainItemDetailsHeaderVisible = (domainItemDetailsHeader?.headerVBox?.run {
            setBackgroundColor(this, color)
            this.isVisible
        }) ?: false

        val title = if (isDomainItemDetailsHeaderVisible) "" else formManager.title ?: ""

        navigationToolbar = NavigationToolbar(
            title = title,
            isMenuButtonVisible = false,
            backgroundColor = if (isMapScreenSearchResultsVisible) Colors.blue.get(700) else color,
            onBack = {
                if (BaseFormHelper.confirmBeforeLeave(formManager as FormManager<*>, featureGone)) {
                    BaseFormHelper.showConfirmBeforeLeaveDialog(formManager.featureDetail, null)
                } else {
                    Navigator.pop { }
                }
            }
        )

        // Fills the new toolbar's actions and title right away.
        updateNavigationToolbar()
        return navigationToolbar
    }

    /**
     * Looks up the classification through the configured work order type when one is set, and
     * otherwise falls back to the current classification.
     */
    private fun classificationIdFromWorkOrderTypeId(): Long {
        return if (workOrderTypeId != 0L) {
            ConfigData.getWorkOrderType(workOrderTypeId).domainItemClassificationId
        } else {
            State.getInstance().currentClassificationId
        }
    }

    /**
     * Layout: the optional header on top, the page list on the left, and a stack of summary and
     * cells in the centre. In full-screen mode it is wrapped in a BorderPane with the toolbar
     * above and the status bar below.
     */
    override fun _buildNode(context: BuildContext): Node {
        //section leaves 25%, page lists percentage just for selection
        val layout = BorderPane()

        // Inside this branch domainItemContext is false, so the header starts visible. Binding
        // managed to visible makes a hidden header take no space.
        if(formManager.isReadOnly && !domainItemContext) {
            val domainItemDetailHeaderView = domainItemDetainsHeaderView()
            domainItemDetailHeaderView.visibleProperty().value = !domainItemContext
            domainItemDetailHeaderView.managedProperty().bind(domainItemDetailHeaderView.visibleProperty())
            layout.top = domainItemDetailHeaderView
        }

        // The page list takes 25% of the layout width, limited by FORM_PAGES_LIST_WIDTH. Binding
        // managed to visible makes a hidden list take no space.
        formPagesList = JFXListView<FormPage>().apply {
            this.bindWidths(layout.widthProperty(), 0.25, FORM_PAGES_LIST_WIDTH)

            setCellFactory { FormPageCell { null } }
            //TODO: What to set as the page layout in selectionModel, if left in MULTIPLE, issue with scrolling??
            selectionModel.selectionMode = SelectionMode.SINGLE

            // Sets the summary flag and clears the Cityworks task expansion state. It rebuilds the
            // cells only when the page index changes, and for read-only scoring forms it refreshes
            // the score summary. Selecting B among [Summary, A, B] stores index 2 and builds the
            // cells of pages[1].
            selectionModel.selectedItemProperty().addListener { _, _, currentPage ->
                currentPage?.let {
                    val isScoringForm = ((formManager.featureDetail is FormDetail && (formManager.featureDetail as FormDetail).isScoringEnabled))
                    isScoringPage.set(isScoringForm && currentPage.id == 0)
                    resetCityworksExpandedTasksMap(currentPage)
                    var isUpdateRequired: Boolean = formManager.currentFormPage == null || formManager.currentFormPage != currentPage.id

                    formManager.currentFormPage = currentPage.id
                    if(isUpdateRequired) {
                        this@AssetDetailScreen.fullListOfCells = this@AssetDetailScreen.createListOfCells()
                        this@AssetDetailScreen.formCellList.items= this@AssetDetailScreen.createVisibleListOfCells(this@AssetDetailScreen.fullListOfCells!!)
                        this@AssetDetailScreen.updateViews(true)
                    }

                    if (isScoringForm && isReadOnly) {
                        showFormProgressAndScore((formManager.featureDetail as FormDetail).summary)
                    }
                }
            }

            managedProperty().bind(visibleProperty())
            style = "-fx-border-style: hidden solid hidden hidden; -fx-border-width: 0 1 0 0; -fx-border-color: #BBBBBB"
        }.also { pagesView = it }

        // The page list is added only when there is no detail yet or the feature has more than one
        // page; otherwise it is never part of the layout.
        if(formManager.featureDetail == null || (formManager.featureDetail.pages.size > 1)) {
            layout.left = formPagesList
        }

        // Both children share the stack, and their opposite bindings to isScoringPage decide which
        // one is visible.
        val parentPane = StackPane()
        formSummaryNode = FormSummaryScreen()
        parentPane.children.addAll(
            formSummaryNode?.buildNode(context)?.apply {
                visibleProperty().bind(isScoringPage)
                managedProperty().bind(visibleProperty())
            },
            JFXListView<FormCellItem>().apply {
                visibleProperty().bind(isScoringPage.not())
                formCellList = this
                // NoSelectionModel keeps rows from being selected. Each cell is told whether the
                // manager is in create mode.
                selectionModel = NoSelectionModel()

                setCellFactory {
                    FormCell().apply {
                        create = formManager.isCreate
                    }
                }
                style = "-fx-border-style: none; -fx-border-width: 0 0 0 0; -fx-border-color: #BBBBBB"
                managedProperty().bind(visibleProperty())
            }
        )
        layout.center = parentPane

        // Runs only after formCellList has been assigned above, because initUiForFeatureDetail
        // writes its items.
        if(formManager.featureDetail != null) initUiForFeatureDetail()

        root = if (fullScreen) {
            val root = BorderPane()
            root.center = layout

            root
        } else {
            layout
        }

        // buildNavigationToolbar also stores the toolbar in navigationToolbar. The status bar's
        // onCreate runs here, and its onDestroy in the screen's onDestroy.
        if (fullScreen) {
            val root = root as BorderPane
            val itemNode = buildNavigationToolbar()
            root.top = itemNode!!.buildNode(BuildContext())
            val bar = StatusBar()
            statusBar = bar
            bar.onCreate()
            root.bottom = bar.root
        }

        return root
    }

    /**
     * Clears the shared task expansion map for Cityworks work orders whenever the selected page is
     * not the tasks page. Expanded tasks are therefore remembered only while the user stays on
     * that page.
     */
    private fun resetCityworksExpandedTasksMap(currentPage: FormPage) {
        if (CommonUtil.isCityworksWorkOrderClassification() && currentPage.title != getText(R.string.tasks)) {
            CityworksTasksListPage.expandedTasksMap.clear()
        }
    }

    /**
     * Keeps the header in a field for later refreshes and title checks, and returns its node as a
     * BorderPane.
     */
    private fun domainItemDetainsHeaderView(): BorderPane {
        domainItemDetailsHeader = DomainItemDetailHeader( formManager)
        return domainItemDetailsHeader?.buildNode(BuildContext()) as BorderPane
    }

    /**
     * Both resume and the event handlers reach the view refresh through here.
     */
    override fun onRefresh() {
        updateViews()
    }

    /**
     * The currentPage argument is a list index. If it differs from the selected page, the
     * selection changes on the FX thread, and the listener rebuilds the cells and runs
     * updateViews. Otherwise updateViews is called here. In both cases the flag makes that run
     * scroll to the error field, for example when the error is on page 1 while page 0 is shown.
     */
    private fun scrollToMandatoryField(currentPage: Int?) {
        val integer = pagesView?.selectionModel?.selectedItem?.id
        val isPageChangeRequire = integer != currentPage
        LogUtils.i("Show error fields - IsPageChangeRequire - $isPageChangeRequire")
        if (isPageChangeRequire) {
            javafx.application.Platform.runLater {
                pagesView?.selectionModel?.select(currentPage ?: 0)
            }
        }
        isRequiredForceScroll = true
        if (!isPageChangeRequire) {
            updateViews() // Do not fire on update views if page change require.
        }
    }

    /**
     * All work is posted to the FX thread. When called from a page change, isTabChanged skips the
     * header refresh and scrolls the list to the top instead.
     */
    private fun updateViews(isTabChanged: Boolean = false) {
        javafx.application.Platform.runLater {
            if(formManager.featureDetail != null) {
                // Merges attachments and rebuilds the toolbar on every run. The page UI is
                // initialised here when the detail arrived after the node was built.
                refreshFormAndInspectionAttachments()
                updateNavigationToolbar()

                if (formPages == null) {
                    initUiForFeatureDetail()
                }

                // Restores captured points from the geometry only when the listener holds none, so
                // points captured during editing are kept.
                if (formManager.featureDetail.geometry != null && FxGlobalLocationListener.getInstance(false).capturedPoints.isEmpty()) {
                    val points = BaseMapUtils.toPoints(formManager.featureDetail?.geometry) as List<FxPositionMetaData>
                    FxGlobalLocationListener.getInstance(false).setCapturedPoints(points)
                }
            }

            LogUtils.i("updateViews: ${fullListOfCells?.size}")
            // Bumping each cell's last-modified time makes the list's extractor report a change,
            // so every cell repaints.
            fullListOfCells?.forEach {
                it.customFieldData?.updateLastModifiedNanos()
                it.update()
            }

            //refresh the page titles
            formManager.featureDetail?.let { refreshAllFormPageTitles(formManager.currentFormPage) } // Refresh pages only when feature detail is present

            // ---------REFRESH DATA FOR PARENT ---------
            // ---------DOMAIN ITEM HEADER TITLE STATUS,EXTERNALID, ERROR MESSAGE
            if(isTabChanged.not()) { // On tab change, do not refresh header details.
                this@AssetDetailScreen.domainItemDetailsHeader?.refreshDomainItemDetailsHeader()
            } else if (formCellList.items.isNotEmpty() && formCellList.items.first().columnName != WorkorderAllAttributes.cw_tasks_json.name) {
                formCellList.scrollTo(0)
            }

            // Scroll to the first text field with an error
            if(isRequiredForceScroll && !isReadOnly) {
                isRequiredForceScroll = false
                val fieldToScrollTo = BaseFormHelper.firstScrollFieldColumnName

                // Searches only the visible, filtered items, so a field that is currently hidden
                // is not scrolled to.
                val firstScrollItem = formCellList.items.filter {
                        it.columnName == fieldToScrollTo
                    }

                if (firstScrollItem.isNotEmpty()) {
                    val indexToScroll = formCellList.items.indexOf(firstScrollItem.first())

                    LogUtils.i("Show error fields - Scroll To Index - $indexToScroll")
                    formCellList.scrollTo(indexToScroll)
                }
            }
        }
    }

    /**
     * Applies only under a Cityworks inspection classification. Static lists on FxFormManager
     * carry the last form's and the last inspection's attachments between screens. When the
     * inspection is shown again, has none of the form's attachments, and the form list is not
     * empty, the form's attachments are appended and both lists are reset. Inspection [c] plus
     * form [a, b] becomes [c, a, b].
     */
    private fun refreshFormAndInspectionAttachments() {

        val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)

        if (classification != null) {

            if(classification.isCityworksInspectionClassification) {

                if (formManager.featureDetail is FormDetail) {
                    FxFormManager.formAttachments = formManager.featureDetail.attachments
                } else if (formManager.featureDetail is DomainItemDetail) {
                    FxFormManager.inspectionAttachments = formManager.featureDetail.attachments
                }

                val formAttachments = FxFormManager.formAttachments
                if (!FxFormManager.inspectionAttachments.any { formAttachments.contains(it) }
                    && formManager.featureDetail is DomainItemDetail && !FxFormManager.formAttachments.isNullOrEmpty()
                ) {
                    val mergedAttachments = ArrayList(formManager.featureDetail.attachments)
                    mergedAttachments.addAll(FxFormManager.formAttachments)
                    formManager.featureDetail.setAttachments(mergedAttachments)

                    FxFormManager.formAttachments = ArrayList()
                    FxFormManager.inspectionAttachments = ArrayList()
                }
            }
        }
    }

    /**
     * Refresh all the titles of the form pages and select the given page.
     */
    private fun refreshAllFormPageTitles(currentFormPage: Int) {
        // Rebuilds every FormPage with its error flag and error count, then refills and reselects
        // the page list on the foreground thread. setItemsIntoPagesView then shifts the ids again
        // for scoring forms.
        attachmentsCount = formManager.featureDetail.formWideAttachments.size
        val fieldPages = formManager.featureDetail.pages
        formPages = fieldPages.mapIndexed { index, customFieldPage ->
            if (formManager.featureDetail == null) {
                FormPage(
                    index,
                    customFieldPage.description,
                    0,
                    customFieldPage.shouldShowError,
                    customFieldPage.errorCount
                )
            } else {
                FormPage(
                    index,
                    FormManager.makePageTitle(customFieldPage, formManager.featureDetail, !isReadOnly),
                    0,
                    customFieldPage.shouldShowError,
                    customFieldPage.errorCount
                )
            }
        }

        (Platform.getInstance() as FxPlatform).foreground(true) {
            pagesView?.isVisible = formPages!!.size > 1 //If more than 1 page, show form page list
            setItemsIntoPagesView(formManager.featureDetail)
            pagesView?.selectionModel?.select(currentFormPage)
            pagesView?.refresh()
        }
    }

    /**
     * Edits the feature
     */
    private fun editFeature() {
        // Serialises a form's score summary to JSON; an IOException is only logged.
        if (formManager.featureDetail is FormDetail) {
            val summary = (formManager.featureDetail as FormDetail).summary
            try {
                JsonUtils.getSharedObjectMapper().writer().writeValueAsString(summary)
            } catch (ioe: IOException) {
                LogUtils.e(ioe.message, ioe)
            }
        }
        // When a pre-save script exists, it runs first, and its result is handled on the
        // foreground thread. Saving continues only if scriptResultCallback reports success.
        // Without a script, saving starts immediately.
        val preSaveScript = formManager.featureDetail.preSaveScript
        if (!TextUtils.isEmpty(preSaveScript)) {
            LogUtils.i("Running preSave script")
            LogUtils.d(preSaveScript)

            formManager.runScript(preSaveScript, false) { scriptResult ->
                Platform.getInstance().foreground {
                    formManager.scriptResultCallback(scriptResult) { isSuccess ->
                        if (isSuccess) {
                            saveFeatureAfterScript()
                        }
                    }
                }
            }
        } else {
            saveFeatureAfterScript()
        }
    }

    /**
     * Saves the feature after the script has finished executing or immediately if no script is there.
     */
    private fun saveFeatureAfterScript() {
        // Runs inside syncSafeOperationNoException(true). The order is: required fields, then the
        // vehicle-form shortcut, then the geometry fallback, then the save. Each failing check
        // returns early and leaves the screen open.
        SyncManager.getInstance().syncSafeOperationNoException(true) {
            val feature = formManager.featureDetail
            val featureInfo = feature.featureInfo
            if (!BaseFormHelper.checkRequiredFields(feature, formManager.isCreate)) {
                // firstScrollPage is a feature page index. On scoring forms the list has a summary
                // entry in front, so page 0 becomes list index 1.
                var currentPage = BaseFormHelper.firstScrollPage
                // For scoring form, need to increment page number by 1
                if (formManager.featureDetail.isScoringEnabled) {
                    currentPage = currentPage + 1
                }
                scrollToMandatoryField(currentPage)
                return@syncSafeOperationNoException
            }
            // Allow us to save a vehicle form without a geometry
            if (feature.geometry == null && formManager.domainItemId == DomainItem.VEHICLE_FORM_WORKORDER_ID) {
                // A return of Long.MIN_VALUE means the save failed. The screen is popped through
                // PopScreenStateEvent whether the save worked or not.
                val workorderId = formManager.save(BaseDomainItem.Status.COMPLETE)
                if (workorderId == Long.MIN_VALUE) {
                    LogUtils.e("Vehicle Form Save failed")
                } else {
                    formManager.isSaved = true
                }
                EventBus.getDefault().post(PopScreenStateEvent("FormContainerViewController.saveFeatureAfterScript saved vehicle crew form"))
                return@syncSafeOperationNoException
            }
            // A form without geometry borrows its linked work order's geometry, but only when that
            // geometry type is the same object as the feature's expected type. Otherwise an error
            // dialog names the feature type and the save stops.
            if (feature.geometry == null) {
                if (feature is FormDetail) {
                    val workOrderId = feature.linkedWorkOrderId
                    val workOrder = WorkData.queryWorkOrder(workOrderId)
                    val workOrderGeometry: MapGeometry = workOrder.geometry
                    if (workOrderGeometry.geometry.type === featureInfo.geometryType) {
                        feature.geometry = workOrderGeometry
                    }
                }
                if (feature.geometry == null) {
                    LogUtils.e("Cannot create feature without geometry.")
                    val title = Platform.getInstance().getString(R.string.er_no_location_selected_title)
                    val message = Platform.getInstance().getString(R.string.er_no_location_selected, featureInfo.description)
                    BaseUiUtils.getInstance().show(
                        DialogArgs<Any>(
                            title,
                            message
                        ).setError(true)
                    )
                    return@syncSafeOperationNoException
                }
            }

            Platform.getInstance().foreground {
                // The save runs on the foreground thread. Outside Cityworks, a child work order
                // records itself as a modified related id and its parent as modified, any other
                // work order records only itself, and forms also record their form id.
                val workOrderId = formManager.save(BaseDomainItem.Status.COMPLETE)
                val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)
                val isCityworksClassification = (classification != null && classification.isCityworksClassification)
                if (workOrderId != Long.MIN_VALUE) {
                    if (!isCityworksClassification) {
                        val parentId = DomainItemRelationship.getParentId(workOrderId)
                        if (parentId != null) {
                            State.getInstance().addModifiedRelatedWorkOrderId(workOrderId)
                            State.getInstance().addModifiedWorkOrderId(parentId)
                        } else {
                            State.getInstance().addModifiedWorkOrderId(workOrderId)
                        }
                        if (feature is FormDetail) {
                            State.getInstance().addModifiedFormId(feature.id)
                        }
                    }
                    formManager.isSaved = true
                    val toastMessage = BaseFormHelper.getInstance<Any>().getEditFeatureToastMessage(feature, formManager.isCreate)

                    // A newly created domain item pops back to AppScreen and stores the saved
                    // detail and its reloaded work order in this screen. Any other save pops one
                    // screen. The toast follows the navigation, and a failed save does neither.
                    if(formManager.isCreate && formManager.featureDetail is DomainItemDetail) {
                        Navigator.popTo(AppScreen::class.java) {
                            if (feature is DomainItemDetail) {
                                domainItemDetail = feature
                                domainItem = WorkData.queryWorkOrder(workOrderId)
                            }
                        }
                    } else {
                        Navigator.pop()
                    }

                    if (toastMessage != null) {
                        Platform.getInstance().showToast(toastMessage, Toast.LENGTH_SHORT)
                    }
                }
            }
        }
    }

    /**
     * Called when the edit button is pressed
     */
    private fun editButtonPressed() {
        // Stops when the feature type may not be edited.
        LogUtils.i("Edit Button pressed")

        if (BaseUiUtils.formCanBeCreatedOrEdited(formManager.featureDetail.featureInfo.description) == false) {
            return
        }

        DomainItem.deleteByParent(-9223372036854775688L)

        // The edit screen gets the detail from copyFeatureDetail and opens on the same page, not
        // read-only, not parent-editable and full screen.
        val modifiedFeature = formManager.copyFeatureDetail()
        val currentFormPage: Int = formManager.currentFormPage

        val editScreen = AssetDetailScreen(modifiedFeature, false, currentFormPage, false, true)
        // A draft opens as a create, so the save path treats it as a new item.
        if (formManager.featureDetail.status === BaseDomainItem.Status.DRAFT) {
            editScreen.setIsCreate(true)
        }

        // Work orders pass their type id so the edit screen's onCreate configures the manager with
        // it.
        if (modifiedFeature is DomainItemDetail) { // This only applies to work orders
            val workOrderTypeData = modifiedFeature.workOrderTypeId
            editScreen.workOrderTypeId = workOrderTypeData
        }

        Navigator.push(editScreen)
    }

    /**
     * Sets if this is a create
     *
     * @param isCreate TRUE if create
     */
    private fun setIsCreate(isCreate: Boolean) {
        // Called on the new edit screen right after it is built, to set create mode on that
        // screen's manager.
        formManager.isCreate = isCreate
    }

    private fun loadWorkFlowActions() {
        formManager.loadWorkflowMenuItems()
    }

    /**
     * Passes the summary to the summary pane only for forms; other details are ignored.
     */
    fun showFormProgressAndScore(summary: Summary) {
        if (formManager.featureDetail is FormDetail) {
            formSummaryNode?.updateSummary(summary, formManager.featureDetail as FormDetail)
        }
    }

    /**
     * Decrements the error count of the current page and refreshes the page titles.
     * @param event
     */
    @Subscribe
    fun onUpdatePageTitleEvent(event: UpdatePageTitleEvent?) {
        // Maps the list index to a feature page index in the same way as createListOfCells. It
        // then lowers that page's error count by one and hides the error at zero. On a scoring
        // form at index 2 with 3 errors, pages[1] drops to 2.
        val currentPage = formManager.currentFormPage
        val pageIndex = if (formManager.featureDetail.isScoringEnabled && currentPage > 0) {
            currentPage - 1
        } else {
            currentPage
        }
        val formPages = formManager.featureDetail.pages
        val page = formPages[pageIndex]
        if (page != null && page.errorCount > 0) {
            page.errorCount = page.errorCount - 1
            if (page.errorCount != null && page.errorCount == 0) page.shouldShowError = false
        }
        refreshAllFormPageTitles(formManager.currentFormPage)
    }

    //subscribe FormSummaryPageSelectedEvent
    @Subscribe
    fun onFormSummaryPageSelectedEvent(event: FormSummaryScreen.FormSummaryPageSelectedEvent) {
        // Selecting the entry fires the selection listener, which rebuilds that page's cells; the
        // list then scrolls to it.
        pagesView?.selectionModel?.select(event.pageIndex)
        pagesView?.scrollTo(event.pageIndex)
    }

    /**
     * The refresh is deferred to the FX thread.
     */
    @Subscribe
    fun onAttachmentDownloadCompleteEvent(event: AttachmentDownloadCompleteEvent) {
        javafx.application.Platform.runLater({ onRefresh() })
    }

    /**
     * Only isolate-network map states open a map screen, titled with the feature's display text.
     */
    @Subscribe
    fun onShowMapFeatureEvent(event: ShowMapFeatureEvent) {
        if (event.mapState.isIsolateNetwork) {
            Navigator.push(ShowMapScreen(formManager.featureDetail.displayText))
        }
    }

    /**
     * Registered for SignatureUserSelectedEvent.
     * Shows the capture signature dialog for the signature field of the selected user.
     *
     * @param event
     */
    @Subscribe
    fun onSignatureUserSelected(event: SignatureUserSelectedEvent) {
        // User ids come from attribute definition ids (see makeUsers), so the lookup finds the
        // chosen signature field. Its data comes from the companion map, filled by the most recent
        // page build.
        val selectedUser = event.selectedUser ?: return
        val customFieldData = signatureFieldsMap[selectedUser.id]
        CaptureSignatureDialog.show(customFieldData!!)
    }

    /**
     * Subscribe to CaptureSignatureEvent when signature is captured.
     * Writes the captured image to a file and adds it to the feature as a signature.
     * @param event
     */
    @Subscribe(sticky = true)
    fun onCaptureSignature(event: CaptureSignatureEvent) {
        // Removing the sticky event first means each capture is handled once. The image is written
        // as a PNG named from the attribute id, and the handler stops if no file appears.
        EventBus.getDefault().removeStickyEvent(event)
        val field = event.signatureField
        val attributeDefinition = field.attributeDefinition
        val destFilename = MediaUtils.newSignatureFilename("png", attributeDefinition.id)
        val bImage = event.image
        val bImage2 = SwingFXUtils.fromFXImage(bImage, null)
        ImageIO.write(bImage2, "png", destFilename)

        if (!destFilename.exists()) {
            return
        }

        formManager.featureDetail.addSignature(event.signatureField, destFilename)
        val attribute = field.attributeDefinition
        // A timestamp signature stores the current time as its value. Any other signature marks
        // the form modified and, if the field was showing an error, lowers the page's error count.
        // The error flag is cleared in both cases.
        if (attribute.fieldType === FieldType.FieldTypeTimestampSignature) {
            field.value = Date()
        } else {
            // Mark the form as modified
            EventBus.getDefault().postSticky(FormModifiedEvent(formManager.featureDetail))

            if (field.isShouldShowError) {
                onUpdatePageTitleEvent(UpdatePageTitleEvent())
            }
        }
        field.isShouldShowError = false
    }
    
    /**
     * Subscribe to SyncCompleteEvent. If form is not in edit mode and feature is gone, alert the user.
     * Otherwise load the form
     * @param s
     */
    @Subscribe(sticky = true)
    fun onSyncCompleteEvent(s: SyncCompleteEvent) {
        // Removes the sticky event, then refreshes on the FX thread with the sync's user, result
        // and mode.
        EventBus.getDefault().removeStickyEvent(s)
        javafx.application.Platform.runLater {
            refresh(s.userId, s.syncResult, s.isBackground)
        }
    }

    /**
     * Subscribe to FormSavedEvent. When form that references to this work order was saved, add it to form list if necessary
     * @param event
     */
    @Subscribe(sticky = true)
    fun onFormSavedEvent(event: FormSavedEvent) {
        // Acts only for domain-item details and only for events newer than the last refresh. The
        // complete forms linked to the work order are counted.
        if (event.isModifiedSince(lastRefreshNanos) && this.featureDetail is DomainItemDetail) {
            lastRefreshNanos = System.nanoTime()
            val formCnt = FormData.countByWorkOrderId((featureDetail as DomainItemDetail).id, BaseDomainItem.Status.COMPLETE)
            if (formCnt > 0) {
                val pages = formManager.featureDetail.pages
                val page = pages.firstOrNull {
                    it.fieldNames.contains(FieldType.FieldTypeFormList.toString())
                }
                // When completed forms exist and no page holds a form-list field, a Forms page
                // with that field is appended, and the page list and cells are rebuilt. The pages
                // collection must be mutable for this.
                if (page == null) {
                    (pages as MutableList).add(
                        CustomFieldPage(
                            Platform.getInstance().getString(R.string.tab_title_forms),
                            listOf(FieldType.FieldTypeFormList.toString()),
                            false
                        )
                    )
                    formPages = pages.mapIndexed { index, customFieldPage ->
                        FormPage(
                            index,
                            FormManager.makePageTitle(customFieldPage, this.featureDetail, !isReadOnly)
                        )
                    }
                    this.fullListOfCells = createListOfCells()
                    this.formCellList.items = createVisibleListOfCells(fullListOfCells!!)

                    (Platform.getInstance() as FxPlatform).foreground(true) {
                        setItemsIntoPagesView(formManager.featureDetail)
                        pagesView?.selectionModel?.select(formManager.currentFormPage)
                        pagesView?.refresh()
                    }
                }
            }
        }
    }

    /**
     * Subscribe to RelatedDomainItemsUpdatedEvent. When related domain items are updated, modify to title page
     * @param event
     */
    @Subscribe(sticky = true)
    fun onRelatedDomainItemsUpdated(event: RelatedDomainItemListScreen.RelatedDomainItemsUpdatedEvent) {
        // Recomputes the title of the page named by the event from the manager's detail, falling
        // back to the event's title. Under a Cityworks classification it also marks assetToInspect
        // as modified.
        if (event.isModifiedSince(lastRefreshNanos)) {
            lastRefreshNanos = System.nanoTime()
            LogUtils.i("AssetDetailScreen.onRelatedDomainItemsUpdated()")
            val pages = this.formManager.featureDetail.pages
            val title = if(this.formManager.featureDetail != null) {
                FormManager.makePageTitle(pages[event.formPage], this.formManager.featureDetail, !isReadOnly)
            } else {
                event.title
            }
            formPages?.get(event.formPage)?.title = title ?: event.title

            (Platform.getInstance() as FxPlatform).foreground(true) {
                pagesView?.refresh()
            }

            val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)

            if (classification != null && classification.isCityworksClassification) {
                this.formManager.setModified(InspectionAllAttributes.assetToInspect.name, true)
            }

        }
    }

    /**
     * Subscribe to FormsListUpdated. When forms list is updated, modify title of the page it's shown
     * @param event
     */
    @Subscribe()
    fun onFormsListUpdated(event: FxTypeViewFormList.FormsListUpdatedEvent) {
        // Empty titles are ignored. Otherwise the entry at the current page index is retitled and
        // the list redrawn.
        if (event.title.length > 0) {
            LogUtils.i("AssetDetailScreen.onFormsListUpdated()")

            formPages?.get(formManager.currentFormPage)?.title = event.title

            (Platform.getInstance() as FxPlatform).foreground(true) {
                pagesView?.refresh()
            }
        }
    }

    /**
     * Subscribe to WachsTorqChartModifiedEvent.
     * @param event
     */
    @Subscribe(sticky = true)
    fun onWachsTorqChartModifiedEvent(event: WachsTorqChartModifiedEvent) {
        // Removes the sticky event first, so it is handled once.
        EventBus.getDefault().removeStickyEvent(event)
        LogUtils.i("AssetDetailScreen.onWachsTorqChartModifiedEvent()")

        // If an action is pending, restart the script chain with the attributes filled in the chart screen.
        if (formManager.pendingAction != null) {
            formManager.postRunScriptChain(event.getExtras())
        }
        else if (event.getExtras() != null) {
            // With no pending action, non-null extras are stored and the detail is post-processed
            // again. The page titles are refreshed on the FX thread either way.
            formManager.extras = event.getExtras()
            formManager.postCreateFeatureDetail(formManager.featureDetail, false)
        }

        javafx.application.Platform.runLater {

            refreshAllFormPageTitles(formManager.currentFormPage)
        }
    }

    /**
     * @param userId
     * @param syncResult
     * @param isBackground
     */
    private fun refresh(userId: Long, syncResult: SimpleTaskResult, isBackground: Boolean) {
        // The alert is shown only for existing features that the sync removed, and only while an
        // AssetDetailScreen is on top. It sets featureGone, which changes what back does.
        // Otherwise read-only screens reload the feature and edit screens just refresh the views.
        if (!formManager.isCreate && BaseFormHelper.isGone(formManager.featureDetail) && Navigator.visibleScreen() is AssetDetailScreen) { // Tell user the feature is gone
            featureGone = true

            val title = formManager.featureDetail.featureInfo.description
            val titleFull = text(R.string.form_removed_title, title)
            val message = text(R.string.form_removed, title)

            // The dialog carries a tag, cannot be cancelled and does not finish the screen on
            // dismiss.
            BaseUiUtils.getInstance().show(
                DialogArgs<Any>(
                    titleFull,
                    message)
                    .setError(false)
                    .setTag("DIALOG_FEATURE_GONE_ALERT")
                    .setFinishOnDismiss(false)
                    .setCancelable(false)
            )

        } else if (isReadOnly) {
            reloadFeature()
        } else { // Reload the feature page
            onRefresh()
        }
    }

    /**
     * Reloads in the background only when this screen has its own detail and the classification is
     * neither Telog RTU nor Cityworks. An unknown (null) classification still reloads.
     */
    private fun reloadFeature() {
        val currentClassification: DomainItemClassification? = DomainItemClassification.get(State.getInstance().currentClassificationId)

        if (featureDetail != null && (currentClassification?.isTelogRTUClassification != true && currentClassification?.isCityworksClassification != true)) {
            Platform.getInstance().background { formManager.reloadFeature() }
        }
    }

    /**
     * Subscribe to HistoricFormsTask. When historic forms are fetched for an asset, update UI
     * @param event
     */
    @Subscribe(sticky = true)
    fun updateHistoricForms(event: HistoricFormsTask) {
        // Removes the sticky event first. On a result, it retitles the first page holding a
        // form-list or historic-form-list field and refreshes the views.
        EventBus.getDefault().removeStickyEvent(event)

        if (event.result != null) {
            val pages = formManager.featureDetail.pages
            val page = formManager.featureDetail.pages.firstOrNull { pg ->
                pg.fieldNames.contains(FieldType.FieldTypeFormList.toString())
                        || pg.fieldNames.contains(FieldType.FieldTypeHistoricFormList.toString())
            }
            if (page != null) {
                val title = FormManager.makePageTitle(page, this.featureDetail, !isReadOnly)
                val index = pages.indexOf(page)
                formPages?.get(index)?.title = title
                (Platform.getInstance() as FxPlatform).foreground(true) {
                    pagesView?.refresh()
                }
            }
            onRefresh()
        }
    }

    /**
     * Subscribe to HistoricFormAttachmentTask. When historic form attachment is done, update attachments
     * list
     * @param taskResult
     */
    @Subscribe
    fun onHistoricFormAttachmentTask(taskResult: HistoricFormAttachmentTask) {

        // The payload is parsed as a list of form ids, and attachment info is set for those forms
        // before the views refresh.
        if (taskResult.result != null) {
            val idsString = (taskResult.result as SimpleTaskResult).payload
            val formIds = StringUtils.parseLongList(idsString)
            BaseFormHelper.getInstance<Any>().setAttachmentInfoForHistoricForms(featureDetail, formIds)
            onRefresh()
        }
    }

    /**
     * Rebuilds the toolbar, hiding show-on-map when the header asks for it.
     */
    @Subscribe
    fun onTelogWorkOrderStatusAvailable(event : DomainItemDetailHeader.UpdateNavigationToolbar)  {
        updateNavigationToolbar(event.hideShowOnMap)
    }

    /**
     * The signature state here is shared by every instance. The last call to createListOfCells
     * decides what onSignatureUserSelected finds.
     */
    companion object {
        const val FORM_PAGES_LIST_WIDTH = 260.0
        const val DETAIL_SCREEN_PADDING = 20.0

        private var users: List<UserData> = listOf()
        private var signatureFields: MutableList<CustomFieldData> = mutableListOf()
        private val signatureFieldsMap: MutableMap<Long, CustomFieldData> = mutableMapOf()

        //field names has the order to show the controls and filed list will give you the data
        fun createListOfCells(
            manager: BaseAttributesManager<*>,
            fieldNames: Collection<String>,
            attributes: Map<String, CustomFieldData>,
            addFinalPadding: Boolean = true
        ): ObservableList<FormCellItem> {
            // The extractor makes the list report an update whenever a cell's value, visibility or
            // last-modified time changes, which is what drives the FilteredList and the repaints.
            val list = FXCollections.observableArrayList<FormCellItem> {
                arrayOf(it.valueProperty, it.visibleProperty, it.lastModifiedNanosProperty) // last modified makes the control repaint even if the value doesn't change
            }

            // The filter collects visible signature and timestamp-signature fields into
            // signatureFields as a side effect, while it computes their names. Hidden signature
            // fields are not grouped and stay ordinary cells. Every field name must have an
            // attribute with a definition.
            signatureFields.clear()
            val signatureColumnNames =
                fieldNames
                    .filter { f ->
                        val customFieldData = attributes[f]!!
                        val fieldType = customFieldData.attributeDefinition!!.fieldType
                        ((fieldType === FieldType.FieldTypeSignature || fieldType === FieldType.FieldTypeTimestampSignature) && customFieldData.isVisible)
                            .apply {
                                if (this) {
                                    signatureFields.add(customFieldData) // This should be only one signFiled. but it adds all in the signFields list
                                }
                            }
                    }


            // The cells follow the order of fieldNames, minus the grouped signatures.
            list.addAll(fieldNames
                .filterNot { signatureColumnNames.contains(it) }
                .map {
                    val customFieldData = attributes[it]!!
                    val ad = customFieldData.attributeDefinition!!
                    FormCellItem(
                        FxTypeFactory.getInstance<FxTypeView<*>>().getType(ad.fieldType) as FxTypeView<*>,
                        customFieldData.attributeDefinition.columnName, manager
                    )
                })

            // If there are signature fields on this form page, add a signatures control
            if (signatureFields.size > 0) {
                val signatureType = FieldType.FieldTypeSignatures
                users = makeUsers(signatureFields) // prepare list of users
                val typeViewSignatures = FxTypeFactory.getInstance<FxTypeView<*>>().getType(signatureType) as FxTypeViewSignatures
                typeViewSignatures.signatureFields = signatureFields
                typeViewSignatures.users = users
                list.add(FormCellItem(typeViewSignatures, signatureColumnNames[0], manager))
            }

            // Add an extra blank row when the page has a text field.
            if (list.size > 1) {
                val textField = list.firstOrNull {
                    (it.type is FxTypeViewString<*> ||
                            it.type is FxTypeViewDouble  ||
                            it.type is FxTypeViewInteger<*>)
                }
                if (textField != null) {
                    val type = FxTypeFactory.getInstance<FxTypeView<*>>().getType(FieldType.Unknown) as FxTypeView<*>
                    if (addFinalPadding) {
                        list.add(
                            FormCellItem(
                                type,
                                "_WINDOWS_BLANK_PADDING_COLUMN_NAME", manager
                            )
                        )
                    }
                }
            }

            return list
        }


        /**
         * Creates one user per field, using the attribute definition id as the id and the alias as
         * both names, and keys the shared map by the same id after clearing it. With duplicate ids
         * the later field wins in the map, but both users are listed.
         */
        private fun makeUsers(fields: List<CustomFieldData>): List<UserData> {
            val users = mutableListOf<UserData>()
            signatureFieldsMap.clear()
            fields.forEach {
                val customFieldData = it
                val attributeDefinition = customFieldData.attributeDefinition
                signatureFieldsMap[attributeDefinition.id] = customFieldData
                val user = UserData(attributeDefinition.id!!, attributeDefinition.aliasName, attributeDefinition.aliasName)
                users.add(user)
            }
            return users
        }
    }
}
