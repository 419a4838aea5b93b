package com.welvavex.unity.ui.appscreen

import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.MultipleDraftInspectionsCreatedEvent
import com.welvavex.unity.config.ActionsConfig
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.map.ChildWorkOrdersSelectedEvent
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.CreateOrEditFormEvent
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.UpdateTitleEvent
import com.welvavex.unity.ui.domainitems.DomainItemDetailHeader
import com.welvavex.unity.ui.featurelayers.OfflineGeodatabaseStatusListDialog
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapresults.DataItem
import com.welvavex.unity.ui.mapresults.DataItemCell
import com.welvavex.unity.ui.uinavigation.TitleType
import com.welvavex.util.IndexedLinkedHashMap
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.image.Image
import javafx.scene.input.MouseEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class BaseMapScreen(private val fullscreen: Boolean = false, private val formManager: FxFormManager? = null) : Screen(), IMapScreen {
    protected lateinit var navigationToolbar: NavigationToolbar
    private var secondaryTopBar: Node? = null

    private val mapState: MapState = MapState()
    private var lastUpdatedIndexForRelatedItems = 0
    private var selectedItemsCount = 0
    private var classificationTabs = FxClassificationTabs()
    private var filterText: String = ""
    private val searchActionItem: ActionItem
    private val basemapActionItem: ActionItem
    private var lastRefreshNanos = 0L
    private var domainItemDetailsHeader: DomainItemDetailHeader? = null

    @Subscribe(sticky = true)
    open fun onWorkOrdersUpdatedEvent(event: WorkOrdersUpdatedEvent) {
        val classification = DomainItemClassification.get((State.getInstance().currentClassificationId))
        // Kotlin binds && tighter than ||, so this is three alternatives, all requiring a form
        // manager. A read-only form showing this event's work order that changed since the last
        // refresh, any shown detail under a Telog RTU classification, or any read-only detail
        // under a Cityworks classification.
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
            // Stored so the first alternative only passes again when isModifiedSince reports a
            // change after this refresh. A sticky event is delivered again whenever the screen
            // registers.
            lastRefreshNanos = System.nanoTime()
            refreshDomainItemHeader()
        }

        // Runs for every event, whether or not the header was refreshed.
        updateMenuButton()
    }

    @Subscribe
    open fun onMultipleDraftInspectionsCreatedEvent(event: MultipleDraftInspectionsCreatedEvent) {
        // Navigation touches the scene graph, so it is queued on the JavaFX thread.
        Platform.runLater {
            LogUtils.i("Launching AppScreen With Draft Inspections")
            Navigator.popTo(AppScreen::class.java) { dismissSearchResults() }
        }
    }

    @Subscribe(sticky = true)
    open fun onChildWorkOrdersSelectedEvent(event: ChildWorkOrdersSelectedEvent) {
        // Only in domain item context. selectedItemsCount is used both to pick the plural form and
        // as its format argument.
        if (mapState.isDomainItemContext) {
            refreshDomainItemHeader()
            dismissSearchResults()
            restoreNavigationToolbarToDefault()
            (FxPlatform.getInstance() as FxPlatform).showToast((FxPlatform.getInstance() as FxPlatform).getQuantityString(R.plurals.message_items_added, selectedItemsCount, selectedItemsCount), 1)
        }

        // The secondary bar stays unless the selection was for creating a new work order.
        if (secondaryTopBar != null && event.isCreateNewWorkOrder) {
            dismissSecondaryTopBar()
        }
    }

    internal fun refreshDomainItemHeader() {
        domainItemDetailsHeader?.refreshDomainItemDetailsHeader(false)
        updateTriggerSyncActionState()
    }

    private fun updateMenuButton() {
        (FxPlatform.getInstance() as FxPlatform).foreground {
            // A sticky event can arrive before the toolbar is built. Reading an unset lateinit
            // would throw UninitializedPropertyAccessException.
            if (::navigationToolbar.isInitialized) {
                navigationToolbar.setShowOtherAppsWorkOrderIndicator(State.getInstance().showOtherAppsWorkOrderIndicator())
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
                // The whole action list is passed each time, in this order.
                navigationToolbar.setActions(listOf(searchActionItem, basemapActionItem, ActionsConfig.triggerSyncActionItem))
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
        // In fullscreen no title event is posted at all.
        if (!fullscreen) {
            val currentClassificationId = State.getInstance().currentClassificationId
            // If the classification is not found, nothing is posted and the previous title stays.
            DomainItemClassification.findById(false, currentClassificationId)?.let { classification ->
                val classificationTitle = classification.classificationAliasName

                val counts = DomainItemListManager.classificationCounts
                // A classification missing from the counts counts as 0, which drops the count
                // prefix.
                val classificationCounts = counts[classification.id] ?: 0

                val moduleId = State.getInstance().currentModuleId
                val moduleTitle = Module.get(moduleId).description

                // Display the title for classification if selected, unless there is just one type of classification
                var navBarTitle = when {
                    // With a single classification the module title is used even when a
                    // classification is selected.
                    showClassificationTitle -> if (counts.size == 1) moduleTitle else classificationTitle
                    else -> moduleTitle
                }

                // Display the domain item count for classification if selected or when there is just one type of classification
                navBarTitle = when {
                    // For example, one classification with 5 items under module "Assets" gives
                    // "(5) Assets". With two classifications, selected, alias "Work Orders", 3
                    // items, it gives "(3) Work Orders". Not selected gives just the module title.
                    classificationCounts > 0 -> when {
                        showClassificationTitle || counts.size == 1 -> "($classificationCounts) $navBarTitle"
                        else -> navBarTitle
                    }
                    else -> navBarTitle
                }

                // Sticky, so a title view that subscribes later still receives the latest title.
                EventBus.getDefault().postSticky(UpdateTitleEvent(navBarTitle, TitleType.FeatureTitleWithDomainItemCounts))
            }
        }
    }


    private fun getCityworksCreateActionItems(filteredFeatures: List<FeatureListItem>?): List<ActionItem> {
        val classifications = DomainItemClassification.getByModuleId(State.getInstance().currentModuleId).values

        // A module without classifications offers no create actions.
        return if (classifications.isEmpty()) {
            ArrayList()
        } else {
            mutableListOf<ActionItem>(
                    ActionItem(null, R.string.inspection, Image(imageUrl("menu_add_work_order_black", "Menu")), false, { startCreateActivityFlow(classifications.firstOrNull()?.id, filteredFeatures) }),
                    ActionItem(null, R.string.work_order, Image(imageUrl("menu_add_work_order_black", "Menu")), false, { startCreateActivityFlow(classifications.firstOrNull()?.id, filteredFeatures) }))
        }
    }

    /**
     * Will start the create activity flow based on the given user selected [classificationId].
     *
     * @param classificationId the classification id of the user selected activity type
     * @param filteredFeatures the features passed on to the newly created activity
     */
    private fun startCreateActivityFlow(classificationId: Long?, filteredFeatures: List<FeatureListItem>?) {
        CommonUtil.createActivityByAssetWorkorderType(null, classificationId, filteredFeatures, { }, { })
    }

    class SearchResultLevel(val title: String, val dataItems: List<DataItem>)

    companion object {
        private fun createMenuDrawerCell(screen: BaseMapScreen, listView: ListView<*>): ListCell<*> = MenuDrawerItemCell(screen.drawerStack)

        private fun onGeodatabaseStatusClicked(event: MouseEvent) {
            Platform.runLater {
                OfflineGeodatabaseStatusListDialog().show()
            }
        }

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

            if (currentDataItems == null || currentDataItems.isEmpty()) {
                Platform.runLater {
                    screen.borderPane?.left = screen.makeStatusLabel(getText(R.string.er_map_query_no_results_title))
                    SharedScreen.getMapResultsSearchInProgress()?.isManaged = true
                }
            } else {
                screen._showSearchResults(map, replicaMap, null)
            }

            // Reset before the background query is queued, so related items are tracked from the
            // start of this result set.
            screen.lastUpdatedIndexForRelatedItems = 0

            (FxPlatform.getInstance() as FxPlatform).background {
                if (CommonUtil.isCityworksWorkActivity()) {
                    screen.queryRelatedFeatures(layerToFeatureListItems.values.flatten())
                }
            }
        }

        private fun onCreatingFloatingActionButtonClicked(screen: BaseMapScreen, event: ActionEvent) {
            // Nothing happens when a form cannot be created or edited now.
            if (BaseUiUtils.formCanBeCreatedOrEdited(null)) {
                val classification = DomainItemClassification.get(State.getInstance().currentClassificationId)
                // Cityworks classifications use their own creation path. Others first ask for a
                // domain item type. Both end in startCreateActivityFlow with the chosen id.
                if (classification != null && classification.isCityworksClassification) {
                    screen.createCityworksActivity(classification) { classificationId -> screen.startCreateActivityFlow(classificationId, null) }
                } else {
                    screen.selectDomainItemType(null) { classificationId -> screen.startCreateActivityFlow(classificationId, null) }
                }
            }
        }
    }
}
