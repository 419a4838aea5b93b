/*
 * Builds a screen that lists the basemaps for the current module and offers a button to dismiss
 * it. The list is fetched once, in the initializer, from MapManager using the module id held in
 * State, so a later change of module is not reflected unless a new page is built. _buildNode lays
 * out a title label on top, a list view of BasemapCell rows in the center and a dismiss button at
 * the bottom. onCreate does no work.
 */
package com.welvavex.unity.ui.featurelayers

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.textId
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.BasemapListItem
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.ui.basemaps.BasemapCell
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font
import javafx.util.Callback

/**
 * hideAction is the only way this page closes itself, so the owner decides what dismissing means.
 */
class BasemapPage(val hideAction: () -> Unit) : Screen() {

    /**
     * Filled once in init and read only by _buildNode.
     */
    private var listItems: List<BasemapListItem>

    init {
        // get the basemap list for the current module
        listItems = MapManager.getBasemapListItems(State.getInstance().currentModuleId)
    }

    override fun onCreate() {
        // nothing to do here
    }

    override fun _buildNode(context: BuildContext): Node {
        // the primary layout container
        val borderPane = BorderPane().apply {
            prefWidth = 400.0
        }

        borderPane.top = Label().apply {
            textId = R.string.basemaps
            font = Font.font(24.0)
            padding = EdgeInsets.all(4.0)
            BorderPane.setAlignment(this, Alignment.center)
            BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
        }

        // define the list view that will display the list of basemaps
        val listView = JFXListView<BasemapListItem>().apply {
            prefHeight = 400.0
            // The list view calls this factory whenever it needs another cell, so each visible row
            // gets its own BasemapCell.
            cellFactory = Callback { BasemapCell() }
        }

        // populate the list view cells with the basemap list
        listView.items.setAll(listItems)
        borderPane.center = listView

        borderPane.bottom = HBox().apply {
            alignment = Alignment.center
            children.addAll(
                RaisedButton().apply {
                    textId = R.string.dismiss
                    padding = EdgeInsets.all(8.0)
                    // The button does not hide anything itself; it only runs the callback given to
                    // the constructor.
                    onAction = EventHandler { hideAction() }
                    HBox.setMargin(this, EdgeInsets.all(8.0))
                }
            )
        }

        return borderPane
    }
}
