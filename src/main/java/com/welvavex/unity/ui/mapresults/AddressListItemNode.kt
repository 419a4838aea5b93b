/*
 * Builds the JavaFX row for one address result: a BorderPane with the address title in the center
 * and a view-on-map button on the right. Pressing the button posts a sticky ShowMapFeatureEvent on
 * the default EventBus. The event carries a MapState with the item's geometry and title. When an
 * AssetDetailScreen is visible, the post is made inside the callback passed to Navigator.pop
 * instead of directly.
 */
package com.welvavex.unity.ui.mapresults

import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.unity.data.MapState
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.map.ShowMapFeatureEvent

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

import org.greenrobot.eventbus.EventBus

/**
 *
 * List item node representation of an [AddressItem] in the map result list view.
 *
 */
class AddressListItemNode(addressItem: AddressItem, onCellSelected: () -> Unit) {

    /**
     * Assigned once in init; callers embed this node in the result list.
     */
    lateinit var root: Node
    lateinit var titleLabel: Label
    lateinit var centerBox: VBox

    init {
        root = BorderPane().apply {
            padding = EdgeInsets.symmetric(horizontal = 5.0)
            centerBox = VBox().apply {
                alignment = Pos.CENTER_LEFT
                prefWidth = 100.0
                titleLabel = Label().apply {
                    alignment = Alignment.centerLeft
                    // An unbounded max width lets the label stretch across the VBox, so the title
                    // stays left-aligned rather than the label shrinking to its text.
                    maxWidth = Double.MAX_VALUE
                    styleClass.add("map-result-title-label")
                    text = addressItem.title
                }
                children.addAll(titleLabel)
            }
            center = centerBox
            right = HBox().apply {
                children.add(RaisedButton().apply {
                    // The icon is drawn at 24 by 24 with 70% opacity, whatever the source image
                    // size.
                    graphic = ImageView(Image("view_on_map".imageUrl("General"))).apply {
                        fitWidth = 24.0
                        fitHeight = 24.0
                        opacity = 0.7
                    }
                    BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                    // The event is posted as sticky, so EventBus keeps it for subscribers that
                    // register after the post.
                    setOnAction {
                        // If viewing a detail screen when click view on map button,
                        // go back to overview screen to show map navigator along with EventBus
                        if (Navigator.visibleScreen() is AssetDetailScreen) {
                            Navigator.pop {
                                EventBus.getDefault().postSticky(ShowMapFeatureEvent()
                                        .setMapState(MapState()
                                                .setDisplayLocation(addressItem.mapGeometry)
                                                .setSelectedAddressText(addressItem.title)))
                            }
                        } else {
                            EventBus.getDefault().postSticky(ShowMapFeatureEvent()
                                    .setMapState(MapState()
                                            .setDisplayLocation(addressItem.mapGeometry)
                                            .setSelectedAddressText(addressItem.title)))
                        }
                    }
                })
            }
        }
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String =
            "Images/${xcassetName}.xcassets/${this}.imageset/${this}$nameSuffix.png"

}
