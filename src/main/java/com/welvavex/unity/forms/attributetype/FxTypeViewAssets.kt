/*
 * Builds the JavaFX form cell for an attribute whose value is a map of asset summaries, with one
 * builder serving both the read-only and the editable form. The cell stacks a header, a list of
 * the assets and, when editable, an error label. The header shows an icon, the title, a pluralised
 * count and an action on the right. The header's actions leave the form by posting events on the
 * default EventBus, mostly sticky map-setup and title events. They then push a new screen through
 * Navigator, always after posting, so the events are already in place when the screen is pushed.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXPopup
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapState
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.model.common.AssetSummary
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.UpdateTitleEvent
import com.welvavex.unity.ui.appscreen.SelectAssetsScreen
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.ui.uinavigation.TitleType
import com.welvavex.util.FxUiUtils
import com.welvavex.util.TargetScreenStateEvent
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.util.Callback
import org.greenrobot.eventbus.EventBus

/**
 * Binds the asset view to a TypeAssets instance. Both overridden factories delegate to createView
 * and differ only in the editable flag they pass.
 */
class FxTypeViewAssets : FxTypeView<TypeAssets>(TypeAssets()) {

    companion object {
        @JvmStatic
        val ITEM_HEIGHT = 60.0
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
        return "Images/${xcassetName}.xcassets/$this.imageset/$this$nameSuffix.png"
    }

    /**
     * The read-only variant needs only the field data and the owning feature.
     */
    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        return createView(customFieldData, featureDetail, editable = false)
    }

    override fun createEditableView(
        customFieldData: CustomFieldData?,
        geometryType: Geometry.Type?,
        featureDetail: FeatureDetail?,
        create: Boolean
    ): Node {
        // geometryType and create are not used here; only editable = true distinguishes this from
        // the read-only view.
        return createView(customFieldData, featureDetail, editable = true)
    }

    /**
     * Assembles the whole cell. Header, list and button handlers all read the same assetsMap, so
     * its size at build time decides which header action appears and how tall the list is.
     */
    private fun createView(data: CustomFieldData?, featureDetail: FeatureDetail?, editable: Boolean): BorderPane {
        val bp = BorderPane()

        // With no field data there is no error state, so normal title styling is used.
        val showError = data?.isShouldShowError ?: false

        bp.styleClass.add("form-cell-with-bottom-border")

        // The field value must be a String-keyed map of AssetSummary or null. A null value or null
        // data falls back to an empty map, giving the zero-assets layout.
        @Suppress("UNCHECKED_CAST")
        val assetsMap = (data?.value as MutableMap<String, AssetSummary>?) ?: mutableMapOf()
        // Read once at build time; the count label does not change if the map is later modified.
        var numOfAssets = assetsMap.size

        bp.top = VBox().apply {
            children += BorderPane().apply {
                val image = Image("form_forms_normal".imageUrl("Form"))
                left = ImageView(image).apply {
                    fitWidth = 38.0
                    fitHeight = 38.0
                    opacity = 30.0
                }
                center = VBox().apply {
                    padding = EdgeInsets.only(10.0)
                    children += Label().apply {
                        // With no attribute definition the title is null and the label shows
                        // nothing.
                        val title = data?.attributeDefinition?.aliasName
                        text = title
                        setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE
                        if (showError) {
                            styleClass.add("form-cell-error-title")
                        } else {
                            styleClass.add("form-forms-title-text")
                        }
                    }
                    children += Label().apply {
                        // The plural form is chosen by numOfAssets. The count and the alias name
                        // are then passed as format arguments, so zero, one and many assets can
                        // each read differently.
                        text = Platform.getInstance().getQuantityString(
                                R.plurals.custom_field_assets_summary, numOfAssets, numOfAssets,
                                data?.attributeDefinition?.aliasName)
                        setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE
                        padding = EdgeInsets.only(top = 6.0, bottom = 6.0)
                        styleClass.add("form-forms-title-text")
                    }
                }
                // The right-side action depends on two things: read-only versus editable, and
                // whether any assets exist.
                if (!editable) {
                    // Read-only: a single button that shows all assets on the map
                    if (assetsMap.values.isNotEmpty()) {
                        // Read-only with assets gives a single fixed 50-pixel map button;
                        // read-only with no assets leaves the right side empty.
                        right = HBox().apply {
                            val btnWidth = 50.0
                            children += RaisedButton().apply {
                                minWidth = btnWidth
                                prefWidth = btnWidth
                                maxWidth = btnWidth

                                graphic = Image("view_on_map".imageUrl("General")).let { image ->
                                    ImageView(image).apply {
                                        fitWidth = 24.0
                                        fitHeight = 24.0
                                        opacity = 0.7
                                    }
                                }
                                contentDisplay = ContentDisplay.GRAPHIC_ONLY
                                styleClass.add("asset-header-button")
                                BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                                onAction = EventHandler {
                                    // featureDetail and data must be non-null by the time this is
                                    // clicked, or the !! operators throw.
                                    viewAllOnMap(featureDetail!!, data!!.attributeDefinition, assetsMap)
                                }
                            }
                        }
                    }

                } else {
                    // Editable with no assets: only an Add button, since there is nothing to show
                    // on the map.
                    if (assetsMap.values.isEmpty()) {
                        right = RaisedButton().apply {
                            setTextId(R.string.button_add)
                            setTextColor(Colors.blue[400])
                            setOnMouseClicked {
                                // Reacts only to a primary-button click with no drag between press
                                // and release.
                                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                                    LogUtils.i("Adding new Child Attribute")
                                    showAddAssetsView(
                                            readOnly = !editable,
                                            create = true,
                                            attributeDefinition = data!!.attributeDefinition,
                                            featureDetail = featureDetail!!
                                    )
                                }
                            }
                        }
                    } else {
                        // Overflow menu offering "view all on map" and "add assets"
                        right = VBox().apply {
                            val btnWidth = 60.0
                            val btnHeight = 60.0
                            alignment = Pos.CENTER
                            children += RaisedButton().apply {
                                minWidth = btnWidth
                                minHeight = btnHeight
                                prefWidth = btnWidth
                                prefHeight = btnHeight
                                maxWidth = btnWidth
                                maxHeight = btnHeight
                                graphic = ImageView(Image("menu_overflow_grey_normal".imageUrl("Menu"))).apply {
                                    fitWidth = 38.0
                                    fitHeight = 38.0
                                    opacity = 30.0
                                }
                                contentDisplay = ContentDisplay.TOP
                                onAction = EventHandler {
                                    // The action list and popup are rebuilt on every click, and
                                    // each action closes over the same assetsMap and featureDetail
                                    // as the rest of the cell.
                                    val actions = mutableListOf<ActionItem>()
                                    actions.add(ActionItem(null, R.string.form_list_view_all_on_map,
                                            Image("view_on_map".imageUrl("General")),
                                            false,
                                            { viewAllOnMap(featureDetail!!, data!!.attributeDefinition, assetsMap) }))
                                    actions.add(ActionItem(null, R.string.custom_field_asset_menu_add,
                                            Image("view_on_map".imageUrl("General")),
                                            false,
                                            {
                                                LogUtils.i("Adding new assets")
                                                showAddAssetsView(
                                                        readOnly = !editable,
                                                        create = true,
                                                        attributeDefinition = data!!.attributeDefinition,
                                                        featureDetail = featureDetail!!
                                                )
                                            }))

                                    val popUp = JFXPopup()
                                    // ActionOverflowPage receives the popup so its items can work
                                    // with it. The built node must be a Region, because
                                    // popupContent only accepts one.
                                    val node = ActionOverflowPage(actions, popUp).buildNode(BuildContext())
                                    popUp.popupContent = node as Region
                                    // Anchored to the overflow button, aligned to its top and
                                    // right edges.
                                    popUp.show(this, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
                                }
                            }
                        }
                    }
                }
            }
        }

        bp.center = JFXListView<AssetSummary>().apply {
            // Height grows with the row count plus a 5-pixel allowance; for example, 3 assets give
            // 3 × 60 + 5 = 185.
            prefHeight = (assetsMap.values.size * ITEM_HEIGHT) + 5.0
            fixedCellSize = ITEM_HEIGHT
            cellFactory = Callback {
                // Each cell gets the shared map, a read-only flag that is the inverse of editable,
                // and the owning feature.
                AssetSummaryItemCell(assetsMap, !editable, featureDetail)
            }
            setStyle("-fx-background-insets: 0; -fx-padding: 0px;")

            // Swaps out the list's default selection model for NoSelectionModel.
            selectionModel = NoSelectionModel()
            // Items are the map's values at build time; later changes to the map are not reflected
            // in the list.
            items.setAll(assetsMap.values)

            padding = EdgeInsets.all(0.0)
            verticalGap = 0.0

            setBackgroundColor(Colors.green)
        }

        // Error text appears only in the editable view; the read-only view shows just the error
        // title style.
        if (editable && showError) {
            bp.bottom = Label().apply {
                // A missing message gives an empty label rather than null text.
                text = data?.errorMsg ?: ""
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                styleClass.add("form-cell-error-label")
                padding = EdgeInsets.only(top = 10.0)
            }
        }

        return bp
    }

    /**
     * Opens full-screen asset selection for this attribute. The map state highlights the parent
     * feature, enables adding assets and shows child work orders. It has no work order type and
     * uses text-search selection mode.
     */
    private fun showAddAssetsView(readOnly: Boolean, create: Boolean, attributeDefinition: AttributeDefinition, featureDetail: FeatureDetail) {
        LogUtils.i("FxTypeViewAssets.showAssetDetails()")
        val mapState = MapState()
                .setShowChildWorkOrders(true)
                .setAddAssets(true)
                .setAttributeDefinition(attributeDefinition)
                .setWorkOrderType(null)
                .setHighlightFeature(featureDetail.createFeatureListItem())
                .setSelectState(MapState.SelectState.SELECT_ASSETS_IN_TEXT_SEARCH_MODE)

        val mapFeatureEvent = ShowMapFeatureEvent()
                .setFullScreen(true)
                .setClearsMap(true)
                .setMapState(mapState)
                // Also marks the map event to push screen state.
                mapFeatureEvent.setPushScreenState(true)

        // A plain, non-sticky marker event is posted first. The map and title events are sticky,
        // so they stay available to the screen pushed afterwards.
        EventBus.getDefault().post(TargetScreenStateEvent("addAssetsPressed"))
        EventBus.getDefault().postSticky(mapFeatureEvent)
        // The add-screen title is derived from the attribute definition.
        EventBus.getDefault().postSticky(UpdateTitleEvent(FxUiUtils.getInstance().getTitleForAddScreen(attributeDefinition), TitleType.BasicFeatureTitle))

        Navigator.push(SelectAssetsScreen())
    }

    /**
     * Shows the parent feature and every asset in the map highlighted on a cleared, full-screen
     * map. Unlike the add flow, this sets no add or select state.
     */
    private fun viewAllOnMap(featureDetail: FeatureDetail, attributeDefinition: AttributeDefinition, assetsMap: Map<String, AssetSummary>) {
        val feature = featureDetail.createFeatureListItem()
        EventBus.getDefault().postSticky(ShowMapFeatureEvent()
                .setFullScreen(true)
                .setClearsMap(true)
                .setMapState(MapState()
                        .setHighlightFeature(feature)
                        .setAttributeDefinition(attributeDefinition)
                        .setHighlightAssets(assetsMap)))
        // Pushed after the sticky map event is posted, matching the ordering used in
        // showAddAssetsView.
        Navigator.push(ShowMapScreen())
    }
}
