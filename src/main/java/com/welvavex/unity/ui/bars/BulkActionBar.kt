/*
 * Builds a fixed-height white bar with a back button and a title on the left and a single action
 * button on the right. Setting `count` rewrites the title to "N Selected". Toggling
 * `isActionActive` shows or hides the action button. The back button calls `onBack`. The action
 * button's text and icon are read from `action` once at construction, but its click handler reads
 * `action` at click time, so a later reassignment changes what runs without changing the label.
 */
package com.welvavex.unity.ui.bars

import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

/**
 * Top bar shown while items are selected: a back button, a title with the selection count and one action.
 */
class BulkActionBar(private val onBack: () -> Unit, var action: ActionItem) {

    var root: Node

    /**
     * The `= 0` initializer skips the setter, so the title keeps its resource text until `count`
     * is first assigned. After that, even 0 shows "0 Selected".
     */
    var count = 0
        set(value) {
            field = value
            title.text = "$value Selected"
        }

    /**
     * Starts true to match the button's default visibility. Setting false also removes the button
     * from layout because of the managed binding.
     */
    var isActionActive = true
        set(value) {
            field = value
            actionButton.isVisible = value
        }

    /**
     * Assigned in `init`. The `count` setter can touch it safely because that setter only runs
     * after construction.
     */
    private var title: Label
    private val actionButton: RaisedButton

    init {
        val container = BorderPane()
        container.minHeight = HEIGHT
        container.prefHeight = HEIGHT
        container.maxHeight = HEIGHT
        JFXDepthManager.setDepth(container, 1)

        val left = HBox()
        left.setBackgroundColor(Colors.white)
        left.alignment = Alignment.centerLeft
        left.spacing = 8.0

        val backButton = RaisedButton()
        backButton.padding = EdgeInsets.all(8.0)
        backButton.graphic = Icon(Icons.arrow_back, "24", Colors.grey[500])
        HBox.setMargin(backButton, EdgeInsets.only(left = 8.0))
        backButton.setOnAction {
            onBack()
        }

        title = Label(getText(R.string.filter_selected))
        title.setTextColor(Colors.blue[700])
        title.alignment = Alignment.center
        title.styleClass.add("title")
        HBox.setMargin(title, EdgeInsets.only(left = 8.0))

        left.children.addAll(backButton, title)
        container.setLeft(left)

        val center = HBox()
        center.setBackgroundColor(Colors.white)
        container.setCenter(center)

        val actionRow = HBox()
        actionRow.setBackgroundColor(Colors.white)
        actionRow.alignment = Alignment.centerRight
        actionRow.spacing = 8.0

        actionButton = RaisedButton()
        // Only the action's title at construction time is shown. Reassigning `action` later does
        // not relabel the button.
        actionButton.text = action.title
        actionButton.setTextColor(Colors.blue[700])
        // A hidden action button takes no space in the row
        actionButton.managedProperty().bind(actionButton.visibleProperty())
        actionButton.padding = EdgeInsets.all(8.0)
        // The icon is added only when `isVisibleOnToolbar` is exactly true. A null or false value
        // leaves the button text-only.
        if (action.isVisibleOnToolbar == true) {
            actionButton.graphic = ImageView(action.icon).apply {
                fitWidth = 24.0
                fitHeight = 24.0
            }
        }
        actionButton.setOnAction {
            // Reads the current `action` each click. A null callback makes the click do nothing.
            this.action.action?.invoke()
        }
        HBox.setMargin(actionButton, EdgeInsets.only(right = 16.0))
        actionRow.children.addAll(actionButton)
        container.setRight(actionRow)

        root = container
    }

    companion object {
        /**
         * Used as the minimum, preferred and maximum height, so the bar never resizes vertically.
         */
        const val HEIGHT = 48.0
    }
}
