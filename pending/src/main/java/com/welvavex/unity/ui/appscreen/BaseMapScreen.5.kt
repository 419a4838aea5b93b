package com.welvavex.unity.ui.appscreen

import com.welvavex.common.FxPlatform
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.work.DomainItemUtil
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.bars.SelectAssetsBar
import com.welvavex.unity.ui.domainitems.DomainItemDetailHeader
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.utils.PickListDialog
import com.welvavex.unity.util.PickListItem
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.layout.BorderPane
import javafx.collections.ObservableList

open class BaseMapScreen : Screen(), IMapScreen{

	private val showFloatingActionButton = SimpleBooleanProperty()
    //Top Navigation bar declaration start
	protected val basemapActionItem = ActionItem("basemap", text(R.string.menu_option_basemap), Image(imageUrl("ic_option_basemap_normal", bmDrawableIconsUrl)), showTooltip = false) { showBasemapDialog() }
	protected val showMapActionItem = ActionItem("show_map", text(R.string.show_type_map), Image(imageUrl("ic_show_type_map_normal", bmDrawableIconsUrl)), showTooltip = false) { DomainItemsConfigData.updateShowType(1L) }
    protected val settingsActionItem = ActionItem("settings", text(R.string.menu_option_settings), Image(imageUrl("menu_settings_normal", bmMenuUrl)), showTooltip = false) { showSettingsDialog() }
    protected val updateVehicleCrew = ActionItem("update_vehicle_crew", text(R.string.menu_option_update_vehicle_crew), Image(imageUrl("menu_vehicle_crew", bmMenuUrl)), showTooltip = false) { updateVehicleCrew() }
    protected val restoreNotificationsActionItem = ActionItem("restore_notifications", text(R.string.menu_option_restore_notifications), Image(imageUrl("menu_restore_notifications", bmMenuUrl)), showTooltip = false) { restoreNotifications() }
	protected val selectLayersActionItem = ActionItem("select_all", text(R.string.menu_option_layers), Image(imageUrl("menu_select_layers_normal", bmMenuIconsUrl)), showTooltip = false) { showLayersDialog() }
	protected val selectAllActionItem = ActionItem("select_all", text(R.string.menu_option_select_all), Image(imageUrl("menu_select_all_normal", bmMenuIconsUrl)), showTooltip = false) { selectAllGeofences() }
	protected val logoutActionItem = ActionItem("logout", text(R.string.menu_option_logout), Image(imageUrl("menu_logout", bmMenuUrl)), showTooltip = false) { callLogOutDialog() }
    //Top Navigation bar declaration end

	var firstLoad = false
    internal var domainItemDetailsHeader: DomainItemDetailHeader? = null
    private var headerDetailsPane: BorderPane? = null
	var headerCollapseCallBack: (() -> Unit)? = null // this value needs to be set from dependent object
    private val formManager: FxFormManager? = null
	// Domain Item Tabs
	private lateinit var classificationTabs: FxClassificationTabs
	private lateinit var tabDisplayItemList: ObservableList<FxTabDisplayItem>

	fun showCreateDomainItem(domainItemTypeId: Long) {
		val dit = ConfigData.getWorkOrderType(domainItemTypeId)
		// The current classification is switched to the type's own classification before the
		// create form opens.
		if (dit.domainItemClassificationId != State.getInstance().currentClassificationId)
			State.getInstance().currentClassificationId = dit.domainItemClassificationId
		navigateToAssetDetailScreen(domainItemTypeId)
	}

	private fun navigateToAssetDetailScreen(domainItemTypeId: Long) {
		// Each create request gets a fresh form manager in create mode; the formManager field is
		// not used here.
		val formManager = FxFormManager()
		formManager.domainItemTypeId = domainItemTypeId
		formManager.setCreate(true)
		Navigator.push(AssetDetailScreen(formManager))
	}

	protected fun toggleFloatingActionButtonVisibility() {
        // This sets the value once from the current state and does not track it, so it must be
        // called again whenever create permissions may have changed.
        showFloatingActionButton.set(DomainItemUtil.canCreateDomainItemFromFab())
	}

	/**
	 * Pick list dialog for the selecting DomainItemType
	 */
	private fun selectDomainItemType(selectedFeatures: List<FeatureListItem>? = null, callback: (domainItemTypeId: Long) -> Unit) {
		val domainItemClassificationTypeMap = DomainItemUtil.getCreatableClassificationsAndTypes()

		// With exactly one creatable classification holding exactly one type, the callback gets
		// that type's id at once and no pick list is shown.
		if (domainItemClassificationTypeMap.size == 1) {
			val diitList = domainItemClassificationTypeMap.values.first()
			if (diitList != null && diitList.size == 1) {
				callback(diitList[0].id)
				return
			}
		}

		// An empty map means no type may be created, so only the info dialog appears and the
		// callback is never called.
		if (domainItemClassificationTypeMap.isEmpty()) {
			BaseUiUtils.getInstance().show(DialogArgs(R.string.app_does_not_allow_new_domain_items_title, R.string.app_does_not_allow_new_domain_items))
		} else {
			if (selectedFeatures != null) {
				// Filter Classification Types depending on Domain Item Classification Type
				val sourceClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
				if (sourceClassification != null && sourceClassification.isCityworksInspectionClassification) {
					// The filter works on the map in place, so the lookup below and the pick list
					// built afterwards both see the filtered contents.
					DomainItemUtil.filterCityworksDomainItemTypes(sourceClassification, selectedFeatures, domainItemClassificationTypeMap as LinkedHashMap<DomainItemClassification, List<WorkOrderTypeData>?>)
					val classificationTypes: List<WorkOrderTypeData>? = domainItemClassificationTypeMap[sourceClassification]
					// A null or empty type list for the current inspection classification stops
					// the flow here with its own message instead of opening an empty pick list.
					if (classificationTypes == null || classificationTypes.isEmpty()) {
						BaseUiUtils.getInstance().show(DialogArgs(R.string.app_does_not_allow_new_domain_items_title, R.string.no_inspection_templates_available))
						return
					}
				}
			}

			// Picking any type row passes that type's id to the callback.
			val onItemSelected: ((Long) -> Unit)? = { callback(it) }
			val dataList = arrayListOf<PickListItem>()
			// Each classification becomes a header row with a null id, followed by its types as
			// selectable rows, in the map's iteration order.
			domainItemClassificationTypeMap.keys.forEach {
				dataList.add(PickListItem(null, it.classificationAliasName, true))
				domainItemClassificationTypeMap[it]?.forEach {type ->
					dataList.add(PickListItem(type.id, type.description, false, false, onItemSelected))
				}
			}
			// The dialog is shown through the platform's foreground call, not directly from this
			// method.
			FxPlatform.getInstance().foreground(true) { PickListDialog(dataList).show() }
		}
	}

    private fun loadTabDisplayItems(refreshTabs: Boolean = false) {
		// The list is cleared first so that a reload replaces the tabs instead of appending
		// duplicates.
		tabDisplayItemList.clear()
        DomainItemClassification
                .getByModuleId(State.getInstance().currentModuleId).values
				.forEachIndexed {
                    // The tab index is the classification's position within the current module's
                    // classifications.
                    idx, domainItemClassification ->
						val classificationFilteredCounts = DomainItemListManager.classificationCounts
						// A classification with no entry in the counts shows a count of 0.
						val domianItemClassificationCount = classificationFilteredCounts[domainItemClassification.id]?:0
						// Cityworks classifications show only their alias, all others the alias
						// with the count; either form is uppercased.
						val tabName = when {
							domainItemClassification.isCityworksClassification -> domainItemClassification.classificationAliasName
							else -> text(R.string.domain_item_classification_with_count, domainItemClassification.classificationAliasName, domianItemClassificationCount)
						}.uppercase()
						val tabDisplayItem = FxTabDisplayItem(idx, tabName, domainItemClassification.id,
                                when {
									// Classifications not matched below get an empty icon name.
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
		// Existing tabs are redrawn only on request; otherwise only the backing list changes.
		if (refreshTabs) {
            classificationTabs.refreshTabs()
        }
	}

	//Reload Navigation bar
    override fun reloadNavToolBar() {
        val normalUndoImageName = "menu_undo_normal"
        val normalClearImageName = "menu_clear_normal"
        val normalSearchImageName = "menu_search_normal"
        val barItemsList = listOf(
            ActionItem("undo", "Undo", Image(imageUrl(normalUndoImageName, "Menu"))) {},
            ActionItem("clear","Clear", Image(imageUrl(normalClearImageName, "Menu"))) {},
            ActionItem("search", "Search", Image(imageUrl(normalSearchImageName, "Menu"))) {}
        )
        // The bar is kept as the default top bar before it is presented.
        defaultPrimaryTopBar = SelectAssetsBar(barItemsList).root
        presentPrimaryTopBar(defaultPrimaryTopBar)
    }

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
		// A header is built only when a form manager with a feature detail exists; otherwise it is
		// null.
		val hasFormManager = (formManager != null && (formManager?.featureDetail != null))
			this.domainItemDetailsHeader = if (hasFormManager) {
				DomainItemDetailHeader(formManager, false, false, headerCollapseCallBack)
			} else {
				null
			}
		headerDetailsPane = this.domainItemDetailsHeader?.
		buildNode(BuildContext()) as BorderPane
		// Tying managed to visible makes the hidden header take up no layout space.
		headerDetailsPane?.managedProperty()?.bind(headerDetailsPane?.visibleProperty())
		return headerDetailsPane!!
	}
	//Domain Item header details end
}
