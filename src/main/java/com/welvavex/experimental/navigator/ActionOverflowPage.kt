/*
 * Builds a dark vertical column of full-width raised buttons, one per overflow action, for display
 * inside a popup. Each button runs its action's callback, if it has one, and then hides the popup,
 * if one was given. A page built without a popup never closes anything itself.
 */
package com.welvavex.experimental.navigator

import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import javafx.scene.Node
import javafx.scene.layout.VBox

/**
 * A screen that shows the overflow actions in a popup.
 */
class ActionOverflowPage(
    val actions: List<ActionItem>,
    val popup: JFXPopup? = null
) : Screen() {
    override fun _buildNode(context: BuildContext): Node {
        return VBox().apply {
            setBackgroundColor(Colors.grey[800])

            spacing = 8.0
            JFXDepthManager.setDepth(this, 1)

            for (itemAction in actions) {
                children.add(RaisedButton().apply {
                    text = itemAction.title
                    setTextColor(Colors.white)
                    padding = EdgeInsets.symmetric(vertical = 8.0, horizontal = 24.0)
                    alignment = Alignment.centerLeft

                    // Lets every button stretch to the column's width so the left-aligned titles
                    // line up.
                    maxWidth = Double.MAX_VALUE

                    // The action runs before the popup hides, and a null action still closes the
                    // popup.
                    setOnAction {
                        itemAction.action?.invoke()
                        popup?.hide()
                    }
                })
            }
        }
    }
}
