/*
 * Renders each row of a results list as a section header, a feature row, an address row, or an
 * "Error" label, depending on the runtime type of the DataItem. updateItem picks the builder, and
 * header rows are built in place. Feature and address rows get a callback that selects this cell's
 * index in the list. Header clicks are passed to two callbacks in the companion object, which
 * every cell shares.
 */
package com.welvavex.unity.ui.mapresults

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.data.MapState

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint

class DataItemCell(private val mapState: MapState) : JFXListCell<DataItem>() {
    companion object{
        /**
         * Shared by all cells and a no-op until outside code assigns it. Header chevron clicks
         * call it with that row's header item.
         */
        var onToggleOpened : (SectionHeaderItem) -> Unit = {}
        /**
         * Shared no-op default like onToggleOpened. Header checkbox actions call it with that
         * row's header item.
         */
        var onToggleSelected: (SectionHeaderItem) -> Unit = {}
    }
    override fun updateItem(item: DataItem?, empty: Boolean) {
        super.updateItem(item, empty)
        // Cells are reused, so an empty cell must drop the graphic left from its previous item.
        if (empty) {
            graphic = null
            return
        }
        text = ""
        // Selects whatever index this cell holds when the row's callback fires, not the index at
        // build time.
        fun onCellSelected() {
            listView.selectionModel.select(index)
        }
        graphic = when (item) {
            is SectionHeaderItem -> makeSectionHeaderNode(item)
            is CellItem -> FeatureListItemNode(
                cellItem = item,
                mapState,
                onCellSelected = ::onCellSelected
            ).root

            is AddressItem -> AddressListItemNode(
                addressItem = item,
                onCellSelected = ::onCellSelected
            ).root

            else -> Label("Error")
        }
    }

    /**
     * Stacks a 10-pixel spacer on top, a row with a checkbox, a title and a chevron button in the
     * middle, and a divider at the bottom.
     */
    private fun makeSectionHeaderNode(sectionHeaderItem: SectionHeaderItem): Node {
        val root = BorderPane()
        // This sets the cell's own alignment, because BorderPane has no alignment property.
        alignment = Pos.CENTER_LEFT
        val topBox = VBox().apply {
            prefHeight = 10.0
        }
        root.top = topBox
        val centerBox = HBox().apply {
            alignment = Pos.CENTER
            children.addAll(
                children@JFXCheckBox().apply {
                    // The box shows as ticked only when the header is both selectable and
                    // selected.
                    isSelected = sectionHeaderItem.isItemSelectable && sectionHeaderItem.isItemSelected
                    prefWidth = 35.0
                    onAction = EventHandler {
                       onToggleSelected(sectionHeaderItem)
                    }
                    checkedColor = Paint.valueOf("2196F3")
                    isMnemonicParsing = false
                    isDisable = !sectionHeaderItem.isItemSelectable
                },
                children@Label().apply {
                    alignment = Pos.CENTER_LEFT
                    prefWidth = 260.0
                    // A title of "Parks" with an itemCount of 4 reads "Parks (4)".
                    text = sectionHeaderItem.title + " (" + sectionHeaderItem.itemCount + ")"
                    styleClass.addAll("map-result-header-label")
                },
                children@VBox().apply {
                    alignment = Pos.CENTER
                    prefWidth = 35.0
                    children.add(
                        children@RaisedButton().apply {
                            styleClass.add("chevron-checkbox")
                            // The click flips only this local flag and calls the callback. The
                            // icon below is chosen once from isOpened when the header is built.
                            var isSelected = sectionHeaderItem.isOpened
                            onAction = EventHandler {
                                isSelected = !isSelected
                                onToggleOpened(sectionHeaderItem)
                            }
                            val image = if (isSelected) {
                                ImageView(Image(imageUrl("chevron_expanded")))
                            } else {
                                ImageView(Image(imageUrl("chevron_closed")))
                            }
                            image.fitWidth = (20.0)
                            image.fitHeight = (20.0)
                            image.opacity = (0.3)
                            graphic = image
                        }
                    )
                }
            )
            padding = EdgeInsets.only(5.0)
        }
        root.center = centerBox

        val bottomBox = VBox().apply {
            alignment = Pos.CENTER
            children.add(
                children@VBox().apply {
                    alignment = Pos.CENTER
                    prefHeight = (1.0)
                    setBackgroundColor(value = Colors.grey[400])
                    styleClass.add("form-cell")
                    // The thin divider line shows only under an opened section.
                    isVisible = sectionHeaderItem.isOpened
                }
            )
            padding = EdgeInsets.only(10.0, 9.0, 0.0)
            prefHeight = 10.0
        }
        root.bottom = bottomBox
        return root
    }

    private fun imageUrl(name: String) =
        "Images/Buttons.xcassets/$name.imageset/${name}@3x.png"
}
