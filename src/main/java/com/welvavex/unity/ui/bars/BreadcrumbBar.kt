/*
 * Builds a fixed 48-pixel white bar whose left row shows the path in `items` as clickable crumbs,
 * with each crumb calling `popToItem` with its index when clicked. Assigning `items` rebuilds the
 * row through `reload`, which is also run once at construction. The first entry is never drawn.
 * Every other entry becomes a button, and a disabled chevron button separates it from the next
 * entry. Only the final crumb is coloured blue.
 */
package com.welvavex.unity.ui.bars

import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

class BreadcrumbBar(items: List<String>, var popToItem: (Int) -> Unit) {

    /**
     * Created in `init` before the first `reload`, and cleared and refilled on every reload.
     */
    private val row: HBox
    var root: Node

    var items = items
        set(value) {
            field = value
            reload(value)
        }

    init {
        val container = BorderPane()
        container.minHeight = 48.0
        container.prefHeight = 48.0
        container.maxHeight = 48.0
        JFXDepthManager.setDepth(container, 1)

        row = HBox()
        row.setBackgroundColor(Colors.white)
        row.alignment = Alignment.centerLeft
        row.spacing = 8.0
        row.padding = EdgeInsets.only(left = 10.0)
        container.setLeft(row)

        val space = HBox()
        space.setBackgroundColor(Colors.white)
        container.setCenter(space)

        val space2 = HBox()
        space2.setBackgroundColor(Colors.white)
        container.setRight(space2)

        root = container
        // Calling `items = items` would also work, but this direct call avoids an extra
        // assignment.
        reload(items)
    }

    private fun reload(items: List<String>) {
        // Clearing first keeps a reload from stacking crumbs after the ones already shown.
        row.children.clear()
        items.forEachIndexed { index, item ->
            // The first item is the root and gets no crumb of its own
            if (index > 0) {
                // Example: for ["Home", "A", "B"], index 1 gives a grey "A" followed by a chevron,
                // and index 2 gives a blue "B" with no chevron. A one-item list draws nothing.
                val last = index == items.size - 1

                val button = RaisedButton()
                button.text = item
                button.setTextColor(if (last) Colors.blue[500] else Colors.grey[600])
                button.alignment = Alignment.center
                button.style = "-fx-font-size: 16px;"
                button.setOnAction {
                    // The index counts the hidden first entry, so the leftmost visible crumb
                    // reports 1.
                    popToItem(index)
                }
                row.children.add(button)
                if (!last) {
                    val size = 8.0
                    val chevron = RaisedButton()
                    chevron.graphic = Icon(Icons.chevron_right, "20", Colors.grey[900])
                    chevron.minWidth = size
                    chevron.prefWidth = size
                    chevron.maxWidth = size
                    chevron.contentDisplay = ContentDisplay.GRAPHIC_ONLY
                    // The chevron is disabled so it acts only as a separator and cannot be
                    // clicked.
                    chevron.isDisable = true
                    row.children.add(chevron)
                }
            }
        }
    }
}
