/*
 * Renders one AssetSummary as a list row: its display type and display name on the left, and one
 * button on the right. When the form is editable, the button opens an overflow popup with two
 * actions. Delete asks for confirmation, then removes the asset from the shared map and posts a
 * sticky FormModifiedEvent. View on map works as its name says. When the form is read-only, the
 * button goes straight to the map. Clicking the row itself and viewing on the map both fetch
 * feature detail on a background thread, then post sticky EventBus events from the foreground.
 */
package com.welvavex.unity.forms.attributetype

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXPopup
import com.jfoenix.controls.JFXRippler
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapState
import com.welvavex.unity.data.ReplicaDetail
import com.welvavex.unity.data.ReplicaListItem
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.AssetSummary
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.ShowDetailFeatureEvent
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.ui.utils.FxDeleteConfirmationAlert
import com.welvavex.unity.util.ReplicaItem
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.text

import java.util.ArrayList

import javafx.geometry.Pos
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

import org.greenrobot.eventbus.EventBus

/**
 * The cell edits assetSummaryMap, which belongs to the caller, in place. featureDetail may be null
 * and is only passed on in the FormModifiedEvent and the detail event.
 */
class AssetSummaryItemCell constructor(private val assetSummaryMap: Map<String, AssetSummary>,
                                       private val isReadOnly: Boolean,
                                       private val featureDetail: FeatureDetail?)
    : JFXListCell<AssetSummary>() {
    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x") =
            "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

    /**
     * The list view reuses cells, so every call rebuilds the whole graphic and click handler for
     * the current item instead of patching the old ones.
     */
    override fun updateItem(item: AssetSummary?, empty: Boolean) {
        // super.updateItem must run first so the cell's item and empty state are current before
        // the graphic is rebuilt.
        super.updateItem(item, empty)
        // Sets the row height and the fixed size of the right-hand button. The button is 50 wide
        // and 45 high.
        val imageSize = 45.0
        val imageWidth = 50.0
        if (empty) {
            // Clearing the handler stops a recycled empty cell from opening the asset it showed
            // before.
            graphic = null
            onMouseClicked = null
        } else {
            // All content lives in the graphic, so the plain text is blanked to avoid a second
            // label.
            text = ""
            graphic = BorderPane().apply {
                prefHeight = imageSize
                styleClass.addAll("form-cell")
                center = VBox().apply {
                    padding = EdgeInsets.all(0.0)
                    children.addAll(
                            Label().apply {
                                // The non-empty branch relies on item being non-null here and in
                                // every handler below.
                                text = item!!.displayType
                                setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                                alignment = Alignment.centerLeft
                                maxWidth = Double.MAX_VALUE
                                styleClass.add("form-asset-label1")
                            },
                            Label().apply {
                                text = item!!.displayName
                                setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                                alignment = Alignment.centerLeft
                                maxWidth = Double.MAX_VALUE
                                styleClass.add("form-asset-label3")
                            }
                    )
                }

                // The read-only flag only decides which right-hand button is built. The row-click
                // handler below is the same in both cases.
                if (!isReadOnly) {
                    right = VBox().apply {
                        children.add(RaisedButton().apply {
                            // Setting min, pref and max to the same values pins the button to
                            // exactly 50 by 45, so the layout cannot stretch or shrink it.
                            minWidth = imageWidth
                            minHeight = imageSize
                            prefWidth = imageWidth
                            prefHeight = imageSize
                            maxWidth = imageWidth
                            maxHeight = imageSize
                            graphic = ImageView(Image("menu_overflow_grey_normal".imageUrl("Menu"))).apply {
                                fitWidth = 38.0
                                fitHeight = 38.0
                                opacity = 30.0
                            }
                            contentDisplay = ContentDisplay.TOP
                            // The action list and popup are rebuilt on every press, so each menu
                            // captures the item this cell holds at that moment.
                            setOnAction {
                                val actions = ArrayList<ActionItem>()

                                // Removing from the values view drops the first entry whose value
                                // equals item from the backing map itself. The cast only works if
                                // that map is mutable at runtime.
                                val trackItem =
                                        ActionItem(titleId = R.string.custom_field_asset_menu_delete,
                                                icon = Image("view_on_map".imageUrl("General")),
                                                isVisibleOnToolbar = false) {
                                            FxDeleteConfirmationAlert.show(
                                                    getText(R.string.prompt_discard_asset_title),
                                                    text(R.string.prompt_discard_asset, item?.displayName ?: "")
                                            ) {
                                                (assetSummaryMap.values as MutableCollection<AssetSummary?>).remove(item)
                                                // A sticky post stays available to subscribers that
                                                // register after it, so the form still learns it was
                                                // modified.
                                                EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
                                            }
                                        }
                                actions.add(trackItem)

                                val viewOnMapItem = ActionItem(titleId = R.string.form_menu_view_on_map,
                                        icon = Image("view_on_map".imageUrl("General")), isVisibleOnToolbar = false) {
                                    viewAssetOnMap(item!!)
                                }
                                actions.add(viewOnMapItem)
                                // The popup's content is the node built by ActionOverflowPage from
                                // the two actions. The page also receives the popup itself.
                                val contextMenu = com.jfoenix.controls.JFXPopup()
                                val me = ActionOverflowPage(actions = actions, popup = contextMenu)
                                contextMenu.setPopupContent(me.buildNode(BuildContext()) as Region)
                                // The popup is anchored to the button and placed top-right of it.
                                contextMenu.show(this,
                                        JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
                            }
                        })
                        alignment = Pos.CENTER
                    }
                } else {
                    // The read-only mode has no menu, so a single map button replaces the overflow
                    // button.
                    right = HBox().apply {
                        children.add(RaisedButton().apply {
                            minWidth = imageWidth
                            prefWidth = imageWidth
                            maxWidth = imageWidth
                            minHeight = imageSize
                            prefHeight = imageSize
                            maxHeight = imageSize
                            graphic = ImageView(Image("view_on_map".imageUrl("General"))).apply {
                                fitWidth = 24.0
                                fitHeight = 24.0
                                opacity = 70.0
                            }
                            contentDisplay = ContentDisplay.TOP
                            graphicTextGap = 5.0
                            styleClass.add("asset-header-button")
                            // Sets the button's margin with EdgeInsets.fromSTEB: 4 at the start, 8
                            // at the top, 4 at the end and 4 at the bottom.
                            BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                            setOnAction {
                                viewAssetOnMap(item!!)
                            }
                        })
                    }
                }
            }
            // isStillSincePress skips presses that turned into drags, and only the primary button
            // opens the detail.
            setOnMouseClicked {
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                    // The feature-detail lookup runs off the UI thread. Posting the event is moved
                    // back to the foreground.
                    com.welvavex.common.Platform.getInstance().background {
                        val assetDetail = BaseMapUtils.getInstance<Any, Any, Any>().getFeatureDetail(item,
                                State.getInstance().currentModuleId)
                        com.welvavex.common.Platform.getInstance().foreground {
                            // Replica assets open their detail through a replica list item
                            if (assetDetail is ReplicaDetail) {
                                // This requires a replica item registered under the asset's url.
                                // If none is found, the !! throws inside the foreground block.
                                val replicaItem = ReplicaItem.findByUrl(item!!.url)!!
                                val replicaListItem = ReplicaListItem(replicaItem, item!!.geometry)
                                EventBus.getDefault().postSticky(ShowDetailFeatureEvent(replicaListItem,
                                        true,
                                        ShowDetailFeatureEvent.PresentationType.FullScreen))
                            } else {
                                // Other detail types supply their own list item, and the detail
                                // itself is passed along so the detail screen gets the loaded
                                // data.
                                EventBus.getDefault().postSticky(ShowDetailFeatureEvent(
                                        assetDetail.createFeatureListItem(),
                                        true,
                                        ShowDetailFeatureEvent.PresentationType.FullScreen,
                                        featureDetail = assetDetail)
                                )
                            }
                        }
                    }
                }
            }

            // Each rebuild installs a fresh ripple effect for the new graphic.
            cellRippler = JFXRippler()
        }
    }

    /**
     * Uses the same background-then-foreground pattern as the row click. assetDetail must be
     * non-null, or the !! throws before any navigation happens.
     */
    private fun viewAssetOnMap(assetSummary: AssetSummary) {
        com.welvavex.common.Platform.getInstance().background {
            val assetDetail = BaseMapUtils.getInstance<Any, Any, Any>().getFeatureDetail(assetSummary,
                    State.getInstance().currentModuleId)
            com.welvavex.common.Platform.getInstance().foreground {
                // The event asks for a full-screen map that is cleared first and then highlights
                // only this asset's feature.
                EventBus.getDefault().postSticky(ShowMapFeatureEvent()
                        .setFullScreen(true)
                        .setClearsMap(true)
                        .setMapState(MapState()
                                .setHighlightFeature(assetDetail!!.createFeatureListItem())))
                // The event is posted sticky before the push, so the map screen can still receive
                // it if it subscribes only when it appears.
                Navigator.push(ShowMapScreen())
            }
        }
    }
}
