/*
 * Builds a fixed-height results toolbar and exposes it as root, with a back button, a "Results"
 * title and, on the right, a button for each action plus an overflow menu button. The constructor
 * runs buildRootNode once; that method creates the title label and the actionsView box, then calls
 * updateActions to fill the box. The count setter rewrites the title text, so it depends on the
 * title label that buildRootNode creates. Back presses pop an AssetDetailScreen when it is the
 * visible screen and call onBack otherwise.
 */
package com.welvavex.unity.ui.bars

import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region

internal class ResultsBar(
        private val actions: List<ActionItem> = emptyList(),
        private val overflowActions: List<ActionItem> = emptyList(),
        private val onBack: () -> Unit
) {
    /**
     * Assigned inside the Label's apply block while root is built, so it is set before any code
     * outside the class can reach count.
     */
    private lateinit var title: Label
    private var actionsView: HBox? = null
    private val iconSize = 28.0
    /**
     * Setting count to 5 shows "Results (5)"; the stored value changes only after the label text
     * is updated.
     */
    var count = 0
        set(newCount) {
            title.text = "Results ($newCount)"
            field = newCount
        }

    var root: Node

    init {
        root = buildRootNode()
    }

    private fun buildRootNode(): Node {
        val root = BorderPane()
        // Min, pref and max all equal 48, so the bar's height stays at 48.
        root.minHeight = 48.0
        root.prefHeight = 48.0
        root.maxHeight = 48.0

        JFXDepthManager.setDepth(root, 1)

        val left = HBox()
        left.setBackgroundColor(Colors.blue[700]!!)
        left.alignment = Alignment.centerLeft
        left.spacing = 8.0
        left.children.addAll(
            RaisedButton().apply {
                id = "backButton"
                padding = EdgeInsets.all(8.0)
                graphic = Icon(Icons.arrow_back, "24", Colors.white)
                HBox.setMargin(this, EdgeInsets.only(8.0))
                setOnAction {
                    // A detail screen on top is closed first; otherwise the caller handles back
                    if (Navigator.visibleScreen() is AssetDetailScreen) {
                        Navigator.pop()
                    } else {
                        onBack()
                    }
                }
            },
            Label().apply {
                title = this
                this.text = "Results"
                setTextColor(Colors.white)
                alignment = Alignment.center
                styleClass.add("title")
                HBox.setMargin(this, EdgeInsets.only(8.0))
            }
        )
        root.left = left

        val center = HBox()
        center.setBackgroundColor(Colors.blue[700]!!)
        root.center = center

        val right = HBox()
        right.setBackgroundColor(Colors.blue[700]!!)
        right.bindWidths(root.widthProperty(), 0.5)
        right.alignment = Alignment.centerRight
        right.spacing = 8.0
        BorderPane.setMargin(right, EdgeInsets.only(right = 0.0))
        actionsView = HBox().apply {
            alignment = Alignment.centerRight
            HBox.setMargin(this, EdgeInsets.only(right = 8.0))
        }

        // Must run after actionsView is assigned; with a null box the safe calls inside would add
        // nothing.
        updateActions()

        right.children.add(actionsView)
        root.right = right
        return root
    }

    private fun updateActions() {
        // Clears old buttons first, so a repeated call rebuilds the list without duplicates.
        actionsView?.children?.clear()

        if (actions.isNotEmpty()) {
            for (action in actions) {
                actionsView?.children?.add(
                    RaisedButton().apply {
                        id = action.id
                        text = action.title
                        setTextColor(this, Colors.white)
                        padding = EdgeInsets.all(8.0)
                        // Only actions marked isVisibleOnToolbar get an icon; the others show
                        // their title alone.
                        if (action.isVisibleOnToolbar) graphic = ImageView(action.icon).apply {
                            fitWidth = iconSize
                            fitHeight = iconSize
                        }
                        setOnAction { action.action?.invoke() }
                        // In JavaFX, an unmanaged node takes no layout space, so a hidden action
                        // button leaves no gap.
                        managedProperty().bind(visibleProperty())
                    }
                )
            }
        }

        // The overflow button is added only when there are overflow actions, and it comes after
        // every regular action button.
        if (overflowActions.isNotEmpty()) {
            actionsView?.children?.add(
                    RaisedButton().apply {
                        id = "overflowButton"
                        padding = EdgeInsets.all(8.0)
                        graphic = Icon(Icons.more_vert, iconSize.toString(), Colors.white)

                        setOnAction {
                            // A new popup and a new list are built on each click, so each opening
                            // shows the current overflowActions.
                            val dropDown = JFXPopup()
                            val overflowList = ActionOverflowPage(overflowActions, dropDown).buildNode(BuildContext()) as Region
                            dropDown.popupContent = overflowList
                            dropDown.show(this, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -8.0, 40.0)
                        }
                    }
            )
        }
    }
}
