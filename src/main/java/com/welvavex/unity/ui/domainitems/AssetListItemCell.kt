/*
 * Builds each row of a JavaFX list of asset items as a card, and wires up the actions that row
 * offers. Each card shows a status icon, a title and detail lines, optional map and overflow
 * buttons, and, for the assigned user, a scrolling row of work-action buttons. Icons and labels
 * come from lookups in ConfigData and the status utilities. Map, action and delete handlers post
 * EventBus events or call the child list manager. Slow work such as loading feature details or
 * running actions goes through FxPlatform.background, and dialog UI is built inside
 * FxPlatform.foreground.
 */
package com.welvavex.unity.ui.domainitems

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXPopup
import com.jfoenix.controls.JFXRippler
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.material.TextTheme
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.cityworks.workorders.AssetDeletedEvent
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.cityworks.workorders.WorkOrdersDomainItemUtil
import com.welvavex.unity.data.AssetListItem
import com.welvavex.unity.data.CityworksAssetListItem
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.config.WorkOrderStatusData
import com.welvavex.unity.db.config.WorkOrderStatusGroupData
import com.welvavex.unity.db.work.DomainItemUtil
import com.welvavex.unity.forms.BaseOverFlowTextItem
import com.welvavex.unity.forms.FormManager
import com.welvavex.unity.forms.FxChildDomainItemListManager
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.PickListItem
import com.welvavex.unity.util.UserIdHelper
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.SyncInProgressException
import com.welvavex.unity.ws.SyncManager
import com.welvavex.util.FxUiUtils
import com.welvavex.util.arcgis.FxMapUtils
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import org.greenrobot.eventbus.EventBus

/**
 * isReadOnly turns on the action-button row and is passed negated to AssetDetailScreen.
 * featureDetail is used only to find the assigned user. manager may be null; in that case there
 * are no action buttons and the parent work order type is unknown for the map permission check.
 */
class AssetListItemCell(private val isReadOnly: Boolean, private val featureDetail: FeatureDetail?, internal val manager: FxChildDomainItemListManager?) : JFXListCell<AssetListItem>() {

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
        return "Images/" + xcassetName + ".xcassets/" + this + ".imageset/" + this + nameSuffix + ".png"
    }

    /**
     * List cells are reused, so every call rebuilds the whole graphic and click handler from
     * scratch. Clearing both when the cell is empty stops a recycled cell from showing, or
     * reacting to, a previous item.
     */
    override fun updateItem(item: AssetListItem?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty) {
            graphic = null
            onMouseClicked = null
        } else {
            // All visible content lives in the graphic, so the cell's own text is blanked.
            text = ""
            padding = EdgeInsets.symmetric(0.0,16.0)
            var childDomainItemStatus : Any?
            childDomainItemStatus =WorkOrderStatusData.getWorkOrderStatusDescription(item!!.workOrderStatusId)
            val borderPane = BorderPane()
            borderPane.styleClass.addAll("form-cell", "asset-cell")
            borderPane.padding = EdgeInsets.symmetric(0.0,16.0)

            //Image
            val hbox = HBox()
            var statusImageId = ""
            // Picks the icon in one of four ways: from the Cityworks inspection status, from the
            // mobile status group for child-type items, from the parent's inspection status, or
            // from the mobile status group for items outside a Cityworks parent activity.
            if (CommonUtil.isParentCityworksActivity(item.domainItem)) {
                if (item is CityworksAssetListItem) {
                    val statusDomainValue = item.statusDomainValue
                    var statusID = statusDomainValue?.id?.toString()
                    statusImageId = InspectionsDomainItemUtil.getCityworksInspectionStatusImageFilename(statusID)
                } else if(item.workOrderTypeId == WorkOrderConfigurations.workorderChildDomainItemTypeId){
                    statusImageId = getStatusImage(item.workOrderStatusId)
                    childDomainItemStatus = null
                }else{
                    val parentDomainItem = item.domainItem
                    val parentDomainItemStatus = InspectionsDomainItemUtil.getParentInspectionStatus(parentDomainItem)
                    statusImageId = InspectionsDomainItemUtil.getCityworksInspectionStatusImageFilename(parentDomainItemStatus)
                    // If the parent status has no entry in this map, the work order status
                    // description from above is kept.
                    val statuses = ConfigData.domainValues["city_works_inspection_status"] as Map<String, DomainValue>
                    statuses[parentDomainItemStatus]?.let { childDomainItemStatus = it.description }
                }
            } else {
                statusImageId = getStatusImage(item.workOrderStatusId)
            }
            // The icon name is resolved inside the "Asset Status" asset catalog and drawn at
            // 32x32.
            val imageView = ImageView(Image(statusImageId.imageUrl("Asset Status")))
            imageView.fitWidth = 32.0
            imageView.fitHeight = 32.0
            hbox.children.add(imageView)
            BorderPane.setMargin(hbox, EdgeInsets.fromSTEB(0.0,10.0,10.0,5.0))
            borderPane.left = hbox

            //Asset Details
            val borderPaneWorkSource = BorderPane()
            val label1 = Label()
            label1.text = item.displayText
            // A fresh BuildContext is used for the theme; the !! throws if that theme has no text
            // theme.
            val theme = Theme.of(BuildContext())
            val textTheme : TextTheme = theme.textTheme!!
            label1.setTextColor(textTheme.subhead.color)
            label1.alignment = Alignment.centerLeft
            label1.maxWidth = Double.MAX_VALUE
            label1.styleClass.add("form-asset-label1")
            borderPaneWorkSource.top = label1

            val vBox = VBox();
            // getAssetLabel returns null for blank text and listOfNotNull drops those lines. The
            // first string always contains the bullet, so it always produces a label.
            val assetLabels = if (item is CityworksAssetListItem) {
                listOfNotNull(
                        getAssetLabel(item.activityLinkType.toString() + " \u2022 " + item.templateName),
                        getAssetLabel(item.activityStatusAndPriority),
                        getAssetLabel(item.activityChildIdAndType)
                );
            } else {
                listOfNotNull(
                        getAssetLabel(if (childDomainItemStatus == null) item.displayType else item.displayType + " \u2022 " + childDomainItemStatus)
                );
            }
            vBox.children.addAll(assetLabels);
            borderPaneWorkSource.bottom = vBox;

            borderPane.center = borderPaneWorkSource;
            val parentDomainItemType = manager?.getParentWorkOrderTypeId()
            // The map button appears if the classification allows VIEW_ON_MAP everywhere, or if
            // the parent work order type allows it; the second check needs a manager that reports
            // a parent type.
            val isViewOnMapActionAllowed = State.getInstance().isActionAllowedForClassification(State.ClassificationAction.VIEW_ON_MAP) || (parentDomainItemType != null && State.getInstance().isActionAllowedForWoType(State.ClassificationAction.VIEW_ON_MAP, parentDomainItemType))
            if (isViewOnMapActionAllowed) {
                val browseHbox : HBox? = HBox();
                val buttonWidth = 50.0
                val button = RaisedButton()
                button.minWidth = buttonWidth
                button.prefWidth = buttonWidth
                button.maxWidth = buttonWidth
                val viewOnMapImageView = ImageView(Image("view_on_map".imageUrl("General")))
                viewOnMapImageView.fitWidth = 24.0
                viewOnMapImageView.fitHeight = 24.0
                viewOnMapImageView.setOpacity(0.7)
                button.graphic = viewOnMapImageView
                button.contentDisplay = ContentDisplay.TOP
                button.graphicTextGap = 5.0
                button.styleClass.add("asset-header-button")
                BorderPane.setMargin(button, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                button.setOnAction {
                    // The event is posted sticky before the map screen is pushed, so the screen
                    // still receives it when it subscribes after the post. The map opens full
                    // screen, cleared, with this feature highlighted and its child work orders
                    // searchable.
                    EventBus.getDefault().postSticky(ShowMapFeatureEvent()
                            .setFullScreen(true)
                            .setClearsMap(true)
                            .setMapState(MapState()
                                    .setHighlightFeature(item as FeatureListItem?) // Cast here as asset list item should always reference FeatureListItem instance.
                                    .setShowChildWorkOrders(true)
                                    .setDomainItemContext(true)
                                    .setSelectState(MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS)));
                    Navigator.push(ShowMapScreen(item.displayText))

                }
                browseHbox?.children?.add(button)
                // The overflow menu, whose only entry is delete, is added only for child domain
                // item rows.
                if (item.workOrderTypeId == WorkOrderConfigurations.workorderChildDomainItemTypeId){
                    val moreButton = RaisedButton()
                    moreButton.minWidth = buttonWidth
                    moreButton.prefWidth = buttonWidth
                    moreButton.maxWidth = buttonWidth
                    moreButton.graphic = Icon(Icons.more_vert,"24", Colors.grey)
                    moreButton.contentDisplay = ContentDisplay.TOP
                    moreButton.graphicTextGap = 5.0
                    moreButton.styleClass.add("asset-header-button")
                    BorderPane.setMargin(moreButton, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                    moreButton.setOnAction {
                        val actions = ArrayList<ActionItem>()
                        // The menu entry uses the form delete label and icon, and selecting it
                        // runs deleteAsset for this row's item.
                        actions.add(ActionItem(null, R.string.form_menu_delete, Image("menu_delete_normal".imageUrl("Menu")), false,  { deleteAsset(item) }))
                        val popup = JFXPopup()
                        val optionsOverflowPage = ActionOverflowPage(actions, popup)
                        // The overflow page is built into a Region and the popup is anchored to
                        // the more button at the top-right position.
                        popup.setPopupContent(optionsOverflowPage.buildNode(BuildContext()) as Region)
                        popup.show(moreButton, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
                    }
                    browseHbox?.children?.add(moreButton)
                }
                borderPane.right = browseHbox
            }

            // Variable action buttons
            if (isReadOnly && manager != null) {
                val actions = manager.getActions(item.workOrderTypeId, item.workOrderStatusId) as List<BaseOverFlowTextItem>
                if (actions.size > 0) {
                    // Add action buttons by assetListItem
                    val currentUser = ConfigData.users[State.getInstance().currentUserId] as UserData
                    val userId = UserIdHelper.getAssignedToUserId(this.featureDetail)
                    // A missing assignee or a different user means no action row is built.
                    if (userId == null || currentUser.getId() != userId) {
                        //Stop not assigned user
                    } else {
                        //Add action buttons dynamically
                        val overflowScrollPane = ScrollPane()
                        overflowScrollPane.isFitToWidth = true
                        overflowScrollPane.setBackgroundColor(Colors.white)
                        overflowScrollPane.vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                        overflowScrollPane.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                        overflowScrollPane.isPannable = true
                        overflowScrollPane.style = "-fx-background-color:transparent;"
                        overflowScrollPane.padding = EdgeInsets.only(0.0,10.0,0.0,0.0)
                        val hbox = HBox()
                        hbox.prefHeight = 40.0
                        hbox.setBackgroundColor(Colors.white);
                        hbox.alignment = Alignment.centerLeft
                        hbox.spacing = 10.0
                        for (overFlowTextItem in actions) {
                            val button = RaisedButton();
                            button.text = overFlowTextItem.getText().toUpperCase();
                            button.setTextColor(Colors.blue[500])
                            button.styleClass.add("child-action-button")
                            button.padding = EdgeInsets.symmetric(5.0, 10.0);
                            button.setOnAction({
                                val action = overFlowTextItem.action
                                if (action != null) {
                                    // Progress is shown on the UI thread before the background
                                    // task starts. It is dismissed after either the normal path or
                                    // a LoadingException.
                                    FxUiUtils.getInstance().updateOrShowProgress(R.string.progressing_action.getText(), -1, false);
                                    (Platform.getInstance() as FxPlatform).background {
                                        try {
                                            if (CommonUtil.isCreateRelatedWorkActivityAction(action)) {
                                                // The chosen child's id is stored on the manager
                                                // before the related-activity flow starts.
                                                manager.selectedChildWorkOrderId = item.id;
                                                (Platform.getInstance() as FxPlatform).foreground  {

                                                    // The first callback loads the offered templates
                                                    // into the shared TemplatePickerDialog with the
                                                    // filtered-template mode and shows it. The trailing
                                                    // callback gets the chosen form type and selected
                                                    // features once the user finishes.
                                                    CommonUtil.createActivityByAssetWorkorderType(
                                                            action,
                                                            null,
                                                            listOf(item),
                                                            { pickListItems ->
                                                                TemplatePickerDialog.instance.run {
                                                                    reloadData(pickListItems as MutableList<PickListItem<Long>>, AssetTemplatePage.FILTERED_TEMPLATE);
                                                                    show();
                                                                }
                                                            }) { (formTypeId, selectedFeatures) ->
                                                        val extras = DomainItemUtil.submitRelatedActivityChildDomainItems(selectedFeatures, formTypeId, manager.domainItemId);
                                                        val screen = FxFormManager().run {
                                                            setDomainItemTypeId(formTypeId);
                                                            setCreate(true);
                                                            this.extras = extras
                                                            AssetDetailScreen(this);
                                                        }
                                                        Navigator.push(screen);
                                                    }
                                                }
                                            } else {
                                                // Every other action is handed to the manager
                                                // together with this row's item.
                                                manager.onActionClick(overFlowTextItem.action, item);
                                            }
                                            FxUiUtils.getInstance().dismissProgress();
                                        } catch (e: FxMapUtils.LoadingException) {
                                            FxUiUtils.getInstance().dismissProgress();
                                            BaseUiUtils.getInstance().show(DialogArgs<Any>("Error", e.displayMessage).setError(true))
                                        }
                                    }
                                } else{
                                    LogUtils.e("No action or assetListItem, should never happen!!!")
                                }
                            })
                            hbox.children.add(button)
                        }

                        overflowScrollPane.content = hbox
                        borderPane.bottom = overflowScrollPane
                    }
                }

            }

            // The card is assigned only after every optional part has been attached, so the cell
            // never shows a half-built row.
            graphic = borderPane

            // On click handler for loading asset form
            this.setOnMouseClicked {
                // isStillSincePress ignores releases that end a drag, such as panning the action
                // row. Only the primary button opens the item.
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                    (Platform.getInstance() as FxPlatform).background {
                        try {
                            // Feature details are loaded off the UI thread. This throws if the
                            // item is not a FeatureListItem.
                            val detail = FormManager.loadFeatureDetail(item as FeatureListItem)
                            if (detail != null) {
                                Navigator.push(AssetDetailScreen(detail,true,0, !isReadOnly, true))
                            } else {
                                var showError = true
                                // A null detail is expected when the item's cached linked work
                                // order type equals its own type; that case is only logged. Any
                                // other null detail logs the failure and shows an error dialog.
                                val linkedWoTypeId = AssetListItem.linkedWorkorderTypeCache[item]
                                val woTypeId = item.workOrderTypeId
                                if (linkedWoTypeId != null && linkedWoTypeId == woTypeId) {
                                    showError = false
                                    LogUtils.e("Not loading as a child Item. Navigating to parent domain item " + item)
                                }
                                if (showError) {
                                    LogUtils.e("Failed to load feature details for feature item: " + item)
                                    FxUiUtils.getInstance().show(DialogArgs<Any>("Error", "Failed to load feature").setError(true))
                                }
                            }
                        } catch (e: FxMapUtils.LoadingException) {
                            BaseUiUtils.getInstance().show(DialogArgs<Any>("Error", e.displayMessage).setError(true))
                        }
                    }
                }
            }

            // A new rippler is attached on each non-empty update, along with the rebuilt graphic.
            cellRippler = JFXRippler()
        }
    }

    /**
     * Maps a work order status id to an icon through its mobile status group. For example, an id
     * in the MOBILE_FAILED group gives "asset_status_failed". An id with no group falls to the
     * else branch and gets the not-started icon.
     */
    private fun getStatusImage(woStatusId: Long): String {
        var statusImageId: String
        when (ConfigData.getMobileStatusGroups()[woStatusId]) {
            WorkOrderStatusGroupData.Name.MOBILE_STARTED -> statusImageId = "asset_status_inprogress"
            WorkOrderStatusGroupData.Name.MOBILE_FAILED -> statusImageId = "asset_status_failed"
            WorkOrderStatusGroupData.Name.MOBILE_COMPLETED -> statusImageId = "asset_status_completed"
            WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED -> statusImageId = "asset_status_notstarted"
            else -> statusImageId = "asset_status_notstarted"
        }
        return statusImageId
    }

    /**
     * Called from the overflow delete entry. Runs under SyncManager.syncSafeOperation, which marks
     * the Cityworks asset for deletion and posts a sticky AssetDeletedEvent so listeners can
     * refresh even if they register later.
     */
    internal fun deleteAsset(item: AssetListItem) {
        try {
            SyncManager.getInstance().syncSafeOperation(true){
                WorkOrdersDomainItemUtil.markCityworksAssetForDelete(item)

                EventBus.getDefault().postSticky(AssetDeletedEvent());

                // The block returns null as its result value.
                null
            }
        } catch (e: SyncInProgressException) {
            LogUtils.v("Sync in progress, not allowing form deletion.")
        }
    }

    /**
     * Returning null for null or blank text lets callers build label lists with listOfNotNull.
     * These secondary lines use the "form-asset-label3" style instead of the title's
     * "form-asset-label1".
     */
    private fun getAssetLabel(textValue: String?): Label? {
        if (textValue.isNullOrBlank()) {
            return null;
        }
        val label = Label()
        label.text = textValue
        val theme = Theme.of(BuildContext())
        val textTheme : TextTheme = theme.textTheme!!
        label.setTextColor(textTheme.subhead.color)
        label.alignment = Alignment.centerLeft
        label.maxWidth = Double.MAX_VALUE
        label.styleClass.add("form-asset-label3")
        return label

    }
}
