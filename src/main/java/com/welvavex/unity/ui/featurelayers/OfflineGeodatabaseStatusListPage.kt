/*
 * Builds a fixed-size page that lists geodatabase generation statuses, with a dismiss button
 * underneath. The status map is read once, when the node is built, and copied into list items.
 * Later changes to the map do not appear until the node is rebuilt. The dismiss button only calls
 * hideAction, so closing the page is left to whoever supplied that callback.
 */
package com.welvavex.unity.ui.featurelayers

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.util.arcgis.GenerateGeodatabase
import javafx.scene.Node
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import javafx.util.Callback

internal class OfflineGeodatabaseStatusListPage(
    val hideAction: () -> Unit
) : Screen() {

    private var listView: JFXListView<GeodatabaseStatusItemModel>? = null

    override fun onCreate() {

    }

    override fun _buildNode(context: BuildContext): Node {
        // If GenerateGeodatabase has no instance or no status map, this chain yields null. The
        // forEach is then skipped and the list view starts empty.
        val geodatabaseStatusMap = GenerateGeodatabase.instance?.geodatabaseGenerationStatus
        val geodatabaseStatusListItems = mutableListOf<GeodatabaseStatusItemModel>()
        geodatabaseStatusMap?.forEach {
            // Each map entry becomes one item, key then value, in the map's own iteration order.
            geodatabaseStatusListItems.add(GeodatabaseStatusItemModel(it.key, it.value))
        }

        return BorderPane().apply {
            prefWidth = 600.0
            maxWidth = 600.0
            prefHeight = 600.0
            padding = EdgeInsets.all(15.0)
            listView = JFXListView<GeodatabaseStatusItemModel>().apply {
                prefHeight = 500.0
                // The factory ignores its list view argument and returns a new
                // GeodatabaseStatusListItemCell for every cell requested.
                cellFactory = Callback { GeodatabaseStatusListItemCell() }
                selectionModel = NoSelectionModel()
                items.setAll(geodatabaseStatusListItems)
                styleClass.addAll("map-layer-list-view")
                style = "-fx-background-insets: 0;-fx-padding: 0;"
            }
            // The listView field is assigned before it is placed in the center, so it refers to
            // the view from the most recent build.
            center = listView
            bottom = VBox().apply {
                alignment = Alignment.center
                children.addAll(divider(), RaisedButton().apply {

                    VBox.setMargin(this, EdgeInsets.symmetric(vertical = 8.0))

                    setTextId(R.string.dismiss)
                    setTextColor(Colors.welvavexModusBlue)
                    style = """
                            -fx-font-size: 18.0px;
                        """.trimIndent()
                    setOnAction {
                        hideAction.invoke()
                    }
                })
            }
        }
    }
}
