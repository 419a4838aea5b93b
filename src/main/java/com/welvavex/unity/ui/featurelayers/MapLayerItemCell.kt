/*
 * Renders one MapLayerItem as a list row with a searchable checkbox on the left, the wrapped layer
 * name in the centre, an eye-icon visibility toggle on the right and a divider underneath. Each
 * non-empty updateItem call rebuilds the whole graphic from MapLayerJava's current searchable and
 * visible state and stores the new checkbox and toggle in the two lateinit fields. User changes go
 * through onSearchableChanged or onVisibilityChanged, which write the new selection into
 * MapLayerJava first and only then invoke the constructor callbacks, so those callbacks see the
 * updated state.
 */
package com.welvavex.unity.ui.featurelayers

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.ui.mapmanager.porting.MapLayerItem
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.control.ToggleButton
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint

/**
 * Both callbacks take no arguments and run only after MapLayerJava has already recorded the change
 * for the item.
 */
class MapLayerItemCell(
        var searchableChanged: () -> Unit,
        var visibilityChanged: () -> Unit
) : JFXListCell<MapLayerItem>() {
    /**
     * Replaced on every non-empty update, and the change handlers read these fields to get the
     * current selection.
     */
    private lateinit var searchableCheckbox: JFXCheckBox
    private lateinit var visibilityCheckbox: ToggleButton

    override fun updateItem(mapLayerItem: MapLayerItem?, empty: Boolean) {
        super.updateItem(mapLayerItem, empty)

        // If cell is empty, do not add any graphics
        if (empty) {
            // Clearing the graphic stops a reused empty cell from still showing the row of an item
            // it held earlier.
            graphic = null
            return
        }

        // The blank text and zero padding leave only the custom graphic visible, filling the cell
        // edge to edge.
        text = ""
        style = "-fx-padding: 0px;"

        // 1. layout the cell
        graphic = BorderPane().apply {
            // 2. checkbox
            left = VBox().apply {
                alignment = Alignment.centerLeft
                BorderPane.setAlignment(this, Pos.CENTER)
                padding = EdgeInsets.only(left = 12.0)
                children.add(JFXCheckBox().apply {
                    searchableCheckbox = this
                    alignment = Alignment.centerRight
                    // The `!!` depends on a non-empty cell always carrying an item, and the state
                    // is read fresh on each update.
                    isSelected = MapLayerJava.isSearchable(mapLayerItem!!)
                    // An action event comes from user interaction, so setting isSelected above
                    // does not call the handler.
                    setOnAction {
                        onSearchableChanged(mapLayerItem, this@MapLayerItemCell)
                    }
                    checkedColor = Paint.valueOf("0063A3")
                    isMnemonicParsing = false
                })
            }

            // 3. legend name
            center = VBox().apply {
                alignment = Alignment.centerLeft
                BorderPane.setAlignment(this, Pos.CENTER)
                padding = EdgeInsets.only(left = 15.0, top = 10.0, bottom = 10.0)
                // Together with isWrapText, this cap makes long layer names wrap onto more lines
                // instead of pushing the toggle out of view.
                maxWidth = 490.0
                children.addAll(Label().apply {
                    text = mapLayerItem!!.name
                    style = "-fx-font-size: 18.0px;"
                    isWrapText = true
                    setTextColor(Colors.welvavexGray)
                })
            }

            // 4. visibility toggle button
            right = VBox().apply {
                alignment = Alignment.centerLeft
                BorderPane.setAlignment(this, Pos.CENTER)
                padding = EdgeInsets.only(right = 5.0)
                children.add(ToggleButton().apply {
                    visibilityCheckbox = this
                    val isVisible = MapLayerJava.isVisible(mapLayerItem!!)
                    style = "-fx-background-color: transparent;"
                    graphic = getVisibilityImage(isVisible)
                    // The selection is set before the listener is added, so the initial state is
                    // not written back through onVisibilityChanged.
                    isSelected = isVisible
                    // Unlike setOnAction, this listener fires on any selection change,
                    // programmatic ones included, and it swaps the eye icon before notifying.
                    selectedProperty().addListener { _, _, isChecked ->
                        graphic = getVisibilityImage(isChecked)
                        onVisibilityChanged(mapLayerItem, this@MapLayerItemCell)
                    }
                })
            }

            bottom = divider()
        }
    }

    private fun divider(): Separator {
        val divider = Separator(Orientation.HORIZONTAL)
        divider.style = "-fx-border-color: #B7B9C3;" +
                "-fx-border-width: 0.01;"
        return divider
    }

    private fun getVisibilityImage(isVisible: Boolean): ImageView {
        val imageName =  if (isVisible) "visibility_on" else "visibility_off"
        return ImageView(Image(imageName.imageUrl())).apply {
            fitWidth = 22.0
            fitHeight = 22.0
            isPreserveRatio = true
        }
    }

    fun String.imageUrl(
            xcassetName: String = "General",
            nameSuffix: String = "@2x"
    ): String = "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

    /**
     * Reads the checkbox through the cell's field rather than capturing it, so it gets whichever
     * checkbox the latest update built.
     */
    private fun onSearchableChanged(item: MapLayerItem, cell: MapLayerItemCell){
        MapLayerJava.setSearchableSelection(item, cell.searchableCheckbox.isSelected)
        cell.searchableChanged.invoke()
    }

    private fun onVisibilityChanged(item: MapLayerItem, cell: MapLayerItemCell){
        MapLayerJava.setVisibleSelection(item, cell.visibilityCheckbox.isSelected)
        cell.visibilityChanged.invoke()
    }
}
