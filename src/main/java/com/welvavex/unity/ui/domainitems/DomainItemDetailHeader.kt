/*
 * Builds the header of a detail screen as a BorderPane with three areas: a collapsible VBox of
 * summary lines on top, a horizontally pannable strip for workflow actions in the centre, and an
 * optional Show Less/Show More toggle at the bottom. The summary lines depend on the type of
 * formManager.getFeatureDetail(). For a DomainItemDetail, loadHeaderViews first resolves the
 * DomainItem, its work order type and its classification into fields, and the label builders then
 * read those fields. For an AssetDetail, only a title, type and status line are shown. The action
 * strip is registered with formManager through setActionsView before loadWorkflowMenuItems runs,
 * and refreshDomainItemDetailsHeader clears both areas and repeats that order.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.ColorsUtil
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.data.AssetDetail
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.db.config.WorkOrderStatusData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.forms.CategoryValue
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.forms.FxFormManager
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import org.greenrobot.eventbus.EventBus

/**
 * showCollapseButton is read only once, when the node is built, to set the toggle's visibility.
 * showHeaderDetails only gates the domain item lines in loadHeaderViews. headerCollapseCallBack
 * runs after every toggle, once the header's visibility has already changed.
 */
class DomainItemDetailHeader(
    var formManager: FxFormManager,
    var showCollapseButton: Boolean = false,
    var showHeaderDetails: Boolean = true,
    var headerCollapseCallBack: (() -> Unit)? = null
) : Screen() {

    /**
     * Null until _buildNode runs. The label loaders and the toggle reach the VBox only through
     * this field.
     */
    var headerVBox: VBox? = null
        private set
    /**
     * domainItem, domainItemDetail, workOrderTypeData and classification are written only in the
     * DomainItemDetail branch of loadHeaderViews, and the other branches leave them unchanged.
     * Every label builder reads these fields rather than the form manager, so they must be set
     * before the builders run.
     */
    var domainItem: DomainItem? = null
    var domainItemDetail: DomainItemDetail? = null
    private var showCollapseRaisedButton: RaisedButton? = null

    var classification: DomainItemClassification? = null
    var workOrderTypeData: WorkOrderTypeData? = null

    /**
     * Kept so that a refresh can register the same pane with formManager again and clear its HBox.
     */
    private var actionsView: ScrollPane? = null

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            setBackgroundColor(this, Colors.navigationToolbarColor)
            top = VBox().apply {
                // Must be assigned before loadHeaderViews, because that method reaches the VBox
                // only through headerVBox?. and would otherwise add nothing.
                headerVBox = this
                // Only a starting value: loadHeaderViews sets it to true, then back to false when
                // the feature detail is neither a DomainItemDetail nor an AssetDetail.
                isVisible = false
                padding = EdgeInsets.symmetric(8.0, 16.0)
                spacing = 10.0
                // Binding managed to visible makes a hidden header take no layout space, so the
                // action strip moves up instead of leaving a gap.
                managedProperty().bind(visibleProperty())
                loadHeaderViews()
            }
            center = ScrollPane().apply {
                actionsView = this
                isFitToWidth = true
                setBackgroundColor(this, Colors.navigationToolbarColor)
                // Both scroll bars are hidden; with isPannable, the user scrolls the action row by
                // dragging it.
                vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                isPannable = true
                // The pane is registered and given its HBox content before loadWorkFlowActions
                // runs a few lines below.
                formManager.setActionsView(this)
                managedProperty().bind(visibleProperty())
                content = HBox().apply {
                    padding = EdgeInsets.symmetric(10.0, 16.0)
                    spacing = 10.0
                }
                loadWorkFlowActions()
                style = "-fx-border-style: hidden hidden solid hidden; -fx-border-width: 0 0 0 0; -fx-border-color: #BBBBBB"
            }
            bottom = RaisedButton().apply {
                showCollapseRaisedButton = this
                BorderPane.setAlignment(this, Pos.CENTER)
                style = "-fx-font-size: 12;"
                // Hard-coded starting text that matches the header being shown; later toggles
                // switch to the string resources.
                text = "Show Less"
                graphic = Icon(Icons.expand_less, size = "20", color = Colors.white)
                isVisible = showCollapseButton
                setTextColor(this, Colors.white)
                padding = EdgeInsets.symmetric(4.0, 15.0)
                managedProperty().bind(visibleProperty())
                setOnAction {
                    expandCollapseClickListner(this)
                }
            }
        }
    }

    /**
     * Flips the header's visibility and makes the button offer the opposite action. The !! throws
     * if this runs before _buildNode has set headerVBox.
     */
    private fun expandCollapseClickListner(btn: RaisedButton) {
        if (headerVBox?.isVisible!!) {
            headerVBox?.isVisible = false
            btn.text = getText(R.string.show_more)
            btn.graphic = Icon(Icons.expand_more, size = "20", color = Colors.white)
        } else {
            headerVBox?.isVisible = true
            btn.text = getText(R.string.show_less)
            btn.graphic = Icon(Icons.expand_less, size = "20", color = Colors.white)
        }
        headerCollapseCallBack?.invoke()
    }

    private fun loadWorkFlowActions() {
        formManager.loadWorkflowMenuItems()
    }

    /**
     * Rebuilds the summary lines from the current feature detail. The order of the addAll
     * arguments is the order in which the lines appear on screen.
     */
    private fun loadHeaderViews() {
        headerVBox?.isVisible = true
        if (formManager.getFeatureDetail() is DomainItemDetail) {
            domainItemDetail = formManager.getFeatureDetail() as DomainItemDetail
            // Looks the item up again by the detail's id, so domainItem stays null if no stored
            // row matches.
            domainItem = domainItemDetail?.let { DomainItem.findById(it.id) }
            workOrderTypeData = domainItem?.let { ConfigData.getWorkOrderType(it.workOrderTypeId) }
            classification = DomainItemClassification.get(workOrderTypeData?.domainItemClassificationId)
            // Only the DomainItemDetail branch checks showHeaderDetails; an AssetDetail always
            // gets its three lines.
            if (showHeaderDetails) {
                headerVBox?.apply {
                    children.addAll(
                        domainItemTypeTextLabel(),
                        domainItemTitleTextLabel(),
                        domainItemStatusLabel(),
                        setRtuOrSiteNameTextLabel(),
                        domainItemAssetsCountLabel(),
                        domainItemPriorityLabel()
                    )
                }
            }
        } else if (formManager.getFeatureDetail() is AssetDetail) {
            headerVBox?.apply {
                children.addAll(
                    domainItemTitleTextLabel(),
                    domainItemTypeTextLabel(),
                    domainItemStatusLabel()
                )
            }
        } else {
            headerVBox?.isVisible = false
        }
    }

    /**
     * Builds a line from the work order type description plus a type name. For Telog RTU, Telog
     * site and Cityworks items, the description is blanked and only the type name is used. For
     * other classifications, the alias, prefixed with a space, follows the description.
     */
    private fun domainItemTypeTextLabel(): Label {
        var domainItemTypeLabel: String? = ""
        if (domainItem != null && workOrderTypeData != null) {
            var domainItemType: String? = ""
            var domainItemTypeDescription = workOrderTypeData!!.description
            if (classification != null) {
                if (classification!!.isTelogRTUClassification()) {
                    domainItemType = domainItem!!.values["recType"].toString()
                    domainItemTypeDescription = ""
                } else if (classification!!.isTelogSiteClassification()) {
                    domainItemType = domainItem!!.values["typeName"] as String?
                    domainItemTypeDescription = ""
                } else if (classification!!.isCityworksClassification()) {
                    domainItemType =
                        DomainItemClassification.get(workOrderTypeData!!.domainItemClassificationId)?.getClassificationAliasName()
                    domainItemTypeDescription = ""
                } else {
                    domainItemType = " " + classification!!.getClassificationAliasName()
                }
            }
            domainItemTypeLabel = text(R.string.work_order_type, domainItemTypeDescription, domainItemType.orEmpty())
        }
        // For an AssetDetail, the asset's own display type replaces anything computed above.
        if (formManager.getFeatureDetail() is AssetDetail) {
            domainItemTypeLabel = (formManager.getFeatureDetail() as AssetDetail).getDisplayType()
        }
        return Label().apply {
            text = domainItemTypeLabel
            // An empty or null result hides the label, and the managed binding then removes it
            // from the layout.
            isVisible = domainItemTypeLabel.isNullOrEmpty().not()
            styleClass.add("workorder-details-header-text")
            managedProperty()?.bind(visibleProperty())
        }
    }

    private fun domainItemTitleTextLabel(): Label {
        return Label().apply {
            text = formManager.getTitle()
            isVisible = formManager.getTitle().isNullOrEmpty().not()
            style = "-fx-font-size: 20;-fx-font-weight: bold;-fx-text-fill: WHITE;"
            managedProperty()?.bind(visibleProperty())
        }
    }

    /**
     * For Telog items, shows only the first child found. A site shows that child's externalId
     * under the RTU label, and an RTU shows the child's name value under the site label. Any other
     * classification leaves the label empty and hidden.
     */
    private fun setRtuOrSiteNameTextLabel(): Label {
        var rtuOrSiteLabel = ""
        if (classification != null) {
            if (classification!!.isTelogRTUClassification() || classification!!.isTelogSiteClassification()) {
                if (domainItem != null) {
                    val domainItemChildren = DomainItem.findChildren(domainItem!!.id)
                    if (domainItemChildren.isNullOrEmpty().not()) {
                        val domainItemChild = domainItemChildren!![0]
                        if (domainItemChild != null) {
                            rtuOrSiteLabel = if (classification!!.isTelogSiteClassification()) {
                                // externalId!! throws if the first child of a site has no
                                // externalId.
                                text(R.string.label_rtu_with_colon, domainItemChild.externalId!!)
                            } else if (classification!!.isTelogRTUClassification()) {
                                text(R.string.label_site_with_colon, domainItemChild["name"].toString())
                            } else {
                                ""
                            }
                        }
                    }
                }
            }
        }

        return Label().apply {
            styleClass.add("workorder-details-header-text")
            isVisible = rtuOrSiteLabel.isNullOrEmpty().not()
            managedProperty()?.bind(visibleProperty())
            text = rtuOrSiteLabel
        }
    }

    /**
     * Builds "status: value", with the value in bold and coloured for RTU items.
     */
    private fun domainItemStatusLabel(): TextFlow {
        val textFlow = TextFlow()
        textFlow.styleClass.add("workorder-details-header-text")

        var status: String? = ""
        var statusColor = Colors.white.fx
        if (domainItem != null) {
            if (classification != null && classification!!.isTelogRTUClassification()) {
                // The statusWithMode value is parsed as a Long, and toLong throws
                // NumberFormatException if the stored text is not numeric.
                val statusCode = domainItemDetail?.values?.get("statusWithMode")?.toString()?.toLong()
                val data = domainItemDetail!!.attributes["statusWithMode"]
                // The !! covers the whole chain, so a missing attribute, definition or reference
                // table throws a NullPointerException here.
                val domainName = data?.attributeDefinition?.referenceDataTable!!

                // The reference table named by the attribute maps the numeric code to a
                // description and a category colour.
                val domainValue = ConfigData.domainValues[domainName][statusCode]
                if (domainValue != null) {
                    status = domainValue.description
                    val categoryValue: CategoryValue = domainValue.categoryValue
                    statusColor = ColorsUtil.getFxColor(categoryValue.colour)
                    // Status 76 hides the show-on-map action of the navigation toolbar
                    if (domainItem!!.workOrderStatusId == 76L) {
                        // The event is posted as sticky, so subscribers that register after this
                        // line is built still receive the last hide/show state.
                        EventBus.getDefault().postSticky(DomainItemDetailHeader.UpdateNavigationToolbar(true))
                    } else {
                        EventBus.getDefault().postSticky(DomainItemDetailHeader.UpdateNavigationToolbar(false))
                    }

                }
            } else if (classification != null) {
                if (classification!!.isCityworksClassification()) {
                    status = domainItem!!.values["status"].toString()
                    // The raw Cityworks status is used as the key into
                    // city_works_inspection_status. When no mapping exists, the raw string is
                    // shown as it is.
                    val domainValue = ConfigData.domainValues["city_works_inspection_status"][status]
                    if (domainValue != null) {
                        status = domainValue.description
                    }
                } else {
                    status = WorkOrderStatusData.getWorkOrderStatusDescription(domainItem!!.workOrderStatusId)
                }
            } else {
                status = WorkOrderStatusData.getWorkOrderStatusDescription(domainItem!!.workOrderStatusId)
            }
        }
        // For an AssetDetail, the status comes from the asset's work order status id and replaces
        // any earlier result.
        if (formManager.getFeatureDetail() is AssetDetail) {
            status =
                WorkOrderStatusData.getWorkOrderStatusDescription((formManager.getFeatureDetail() as AssetDetail).getWorkOrderStatusId())
        }

        // Strips any literal "null" from the resource text before it is used as the prefix.
        val statusStartText = Text(getText(R.string.work_order_status).replace("null", ""))
        statusStartText.fill = Colors.white.fx

        val statusText = Text(status)
        statusText.fill = statusColor
        statusText.style = "-fx-font-weight: bold"

        textFlow.children.addAll(statusStartText, statusText)

        // An empty status hides the whole flow, prefix included.
        textFlow.isVisible = status.isNullOrEmpty().not()
        textFlow.managedProperty()?.bind(textFlow.visibleProperty())
        return textFlow
    }

    /**
     * Shown only when the work order type has a child work order type and a domain item is loaded;
     * otherwise it stays hidden with no text.
     */
    private fun domainItemAssetsCountLabel(): Label {
        return Label().apply {
            styleClass.add("workorder-details-header-text")
            managedProperty()?.bind(visibleProperty())
            isVisible = false
            if (workOrderTypeData != null) {
                if (workOrderTypeData!!.childWorkOrderTypeId != null) {
                    if (domainItem != null) {
                        isVisible = true
                        val assetCount =
                            DomainItemRelationship.getChildCount(domainItem!!.id, null, false)
                        text = text(R.string.work_order_assets, assetCount)

                    }
                }
            }
        }
    }

    /**
     * Hidden unless the item has a work order priority. The text and colour come from
     * DomainItemListManager, and white is kept when no colour is returned.
     */
    private fun domainItemPriorityLabel(): TextFlow {
        val textFlow = TextFlow()
        textFlow.styleClass.add("workorder-details-header-text")
        textFlow.managedProperty()?.bind(textFlow.visibleProperty())
        textFlow.isVisible = false
        if (domainItem != null) {
            val workOrderPriority = domainItem!!.getProperty(DomainItem.Property.workOrderPriority.name)
            if (workOrderPriority != null) {
                val priorityStartText = Text(getText(R.string.work_order_priority).replace("null", ""))
                priorityStartText.fill = Colors.white.fx
                val tuple = DomainItemListManager.getPriorityTextAndColor(workOrderPriority)
                // The first element of the tuple is cast to String, and the second is an optional
                // colour value passed to ColorsUtil.intToColor.
                val priorityTextString = tuple.a as String
                val colour = tuple.b
                val priorityText = Text()
                priorityText.style = "-fx-font-weight: bold"
                priorityText.text = priorityTextString
                priorityText.fill = Colors.white.fx
                if (colour != null) {
                    val fxColor = ColorsUtil.intToColor(colour)
                    priorityText.fill = fxColor
                }

                textFlow.children.addAll(priorityStartText, priorityText)
                textFlow.isVisible = true
            }
        }
        return textFlow
    }

    /**
     * Clears the header's children before loading again, so a repeated refresh never duplicates
     * lines. If false is passed, the header is left empty but its visibility is not changed. This
     * parameter shadows the constructor field.
     */
    internal fun refreshDomainItemDetailsHeader(showHeaderDetails: Boolean = true) {
        headerVBox?.children?.clear()
        if (showHeaderDetails) loadHeaderViews()
        formManager.setActionsView(actionsView)
        (actionsView?.content as? HBox)?.children?.clear()
        loadWorkFlowActions()
    }

    /**
     * Event payload for the navigation toolbar. hideShowOnMap is true when an RTU item has status
     * 76, and title keeps its default here.
     */
    class UpdateNavigationToolbar constructor(val hideShowOnMap: Boolean, val title: String="")
}
