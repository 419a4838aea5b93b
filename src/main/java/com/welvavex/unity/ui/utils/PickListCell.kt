/*
 * List cell that draws a PickListItem as a label in a BorderPane, with an optional drill-down
 * arrow button on the right. Each update clears the old graphic and builds new nodes, so reused
 * cells keep no handlers from earlier items. Headers are drawn as titles with no click handling.
 * Value rows run the item's itemSelected on a click, and dismissDialog decides what closing means
 * for the owner.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.unity.util.PickListItem
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

class PickListCell<T>(private val isItemBorderRequired: Boolean = false, private val dismissDialog : (Any) -> Unit) : JFXListCell<PickListItem<T>>() {

    override fun updateItem(item: PickListItem<T>?, empty: Boolean) {
        super.updateItem(item, empty)
        // Removing before adding keeps repeated updates from piling up duplicate style classes.
        // Empty cells always get no-border.
        if (item != null && isItemBorderRequired) {
            styleClass.remove("no-border")
            styleClass.add("grey-bottom-border")
        } else {
            styleClass.remove("grey-bottom-border")
            styleClass.add("no-border")
        }
        // Cleared first so an empty or reused cell shows nothing from its previous item.
        graphic = null
        text = null
        if(!empty && item != null) {
            val pane = BorderPane()
            val box = VBox()
            box.alignment = Alignment.centerLeft
            val label = Label()
            label.text = item.text

            // Headers get the title style and no ripple or click handler. The ripple is set again
            // for values because cells are reused.
            if(item.isHeader) {
                cellRippler.setEnabled(false)
                label.styleClass.add("pick-list-title")
            } else {
                cellRippler.setEnabled(true)
                label.styleClass.add("pick-list-value")

                if (isItemBorderRequired) {
                    box.padding = EdgeInsets.only(top = 8.0, bottom = 8.0)
                }
                box.setOnMouseClicked {
                    // Only an unmoved primary-button click counts, so drags and other buttons are
                    // ignored. Items with a drill-down arrow keep the dialog open, while the rest
                    // dismiss it before itemSelected runs. Nothing happens when itemSelected is
                    // null.
                    if(it.isStillSincePress && it.button === MouseButton.PRIMARY) {
                        item.itemSelected?.let {
                            if(!item.showDrillDownArrow) {
                                dismissDialog.invoke(item)
                            }
                            it.invoke(item)
                        }
                    }
                }
            }

            box.children.add(label)
            pane.center = box
            // The arrow is added for headers and values alike, and its button runs itemSelected.
            if(item.showDrillDownArrow) {
                val button = RaisedButton()
                button.graphic = Icon(Icons.chevron_right, "24", Colors.grey)
                button.setOnAction {
                    item.itemSelected?.let {
                        if(!item.showDrillDownArrow) {
                            dismissDialog.invoke(item)
                        }
                        it.invoke(item)
                    }
                }
                pane.right = button
            }

            this.graphic = pane
        }
    }
}
