/*
 * Builds a fixed-height black toolbar for choosing assets, with a back button and title on the
 * left and one button per supplied action on the right. Every node is created once in the init
 * block and exposed through root, which callers place in their own layout after construction. The
 * actions list is read only during construction, so the buttons match the items present at that
 * moment.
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
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.ui.Navigator
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

/**
 * The action items drive the right-hand buttons, and each item's title, icon and callback are
 * captured into its own button.
 */
class SelectAssetsBar(private val actions: List<ActionItem>) {
    var root: Node

    init {
        // Giving the same 48 pixels to the min, max and preferred height stops the BorderPane from
        // stretching or shrinking inside its parent.
        root = BorderPane().apply {
            minHeight = 48.0
            maxHeight = 48.0
            prefHeight = 48.0
            // Depth 1 gives the bar a JFoenix drop shadow so it sits visibly above the content
            // beneath it.
            JFXDepthManager.setDepth(this, 1)

            left = HBox().apply {
                backgroundColor = Colors.black
                alignment = Alignment.centerLeft
                spacing = 8.0
                // Equal min, max and preferred widths pin this side pane at 400 pixels, so the
                // empty center pane takes whatever width is left over.
                maxWidth = 400.0
                minWidth = 400.0
                prefWidth = 400.0
                children.addAll(
                    RaisedButton().apply {
                        id = "backButton"
                        padding = EdgeInsets.all(8.0)
                        graphic = Icon(Icons.arrow_back, "24", Colors.white)
                        HBox.setMargin(this, EdgeInsets.only(top = 8.0))
                        setOnAction {
                            // Calls Navigator.pop with no argument, unlike SelectedBar, which
                            // passes along its onBack callback.
                            Navigator.pop()
                        }
                    },
                    Label().apply {
                        text = "Select Assets"
                        textColor = Colors.white
                        alignment = Alignment.center
                        styleClass.add("title")
                        HBox.setMargin(this, EdgeInsets.only(top = 8.0))
                    }
                )
            }

            center = HBox().apply {
                backgroundColor = Colors.black
            }

            right = HBox().apply {
                backgroundColor = Colors.black
                alignment = Alignment.centerRight
                spacing = 8.0
                maxWidth = 400.0
                minWidth = 400.0
                prefWidth = 400.0
                // The buttons sit in an inner HBox, so the bottom margin of 8 pixels applies to
                // the whole group rather than to each button.
                children.add(HBox().apply {
                    alignment = Alignment.centerRight
                    actions.forEach { actionItem ->
                        children.add(RaisedButton().apply {
                            text = actionItem.title
                            textColor = Colors.white
                            padding = EdgeInsets.all(8.0)
                            // Only items flagged as visible on the toolbar get an icon, scaled to
                            // 24 by 24; the others show just their title text.
                            if (actionItem.isVisibleOnToolbar) {
                                graphic = ImageView(actionItem.icon).apply {
                                    fitWidth = 24.0
                                    fitHeight = 24.0
                                    opacity = 30.0
                                }
                            }
                            setOnAction {
                                // An item whose action is null still produces a clickable button,
                                // but clicking it does nothing.
                                actionItem.action?.invoke()
                            }
                        })
                    }
                    HBox.setMargin(this, EdgeInsets.only(bottom = 8.0))
                })
            }
        }
    }


}
