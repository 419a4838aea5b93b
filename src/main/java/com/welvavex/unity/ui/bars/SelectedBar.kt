/*
 * Builds a fixed-height white bar that reports how many items are selected and offers one action
 * button. The caller sets count after each selection change, and its setter rewrites the title
 * label that init captured. The back button hands onBack to Navigator.pop when the asset detail
 * screen is showing and otherwise calls onBack directly.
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
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.R
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

/**
 * onBack is the caller's handler for leaving selection. action may be reassigned later and clicks
 * use its current value, but the button's text and icon stay those of the item given at
 * construction.
 */
class SelectedBar(private val onBack: () -> Unit, var action: ActionItem) {
    companion object {
        /**
         * Shared so that other layouts can reserve the same 48 pixels that init pins as the min,
         * max and preferred height.
         */
        val HEIGHT = 48.0
    }

    var root: Node

    /**
     * The initializer sets the backing field without calling the setter, so the title keeps the
     * filter_selected string until count is first assigned; for example, count = 3 shows "3
     * Selected".
     */
    var count: Int = 0
        set(value) {
            field = value
            title.text = "$field Selected"
        }

    /**
     * Assigned inside the Label's apply block during init, which lets the count setter reach it.
     * Because apply runs its block exactly once, the property is definitely set before init ends.
     */
    private var title: Label


    init {
        root = BorderPane().apply {
            minHeight = HEIGHT
            maxHeight = HEIGHT
            prefHeight = HEIGHT
            JFXDepthManager.setDepth(this, 1)

            left = HBox().apply {
                backgroundColor = Colors.white
                alignment = Alignment.centerLeft
                spacing = 8.0
                children.addAll(
                    RaisedButton().apply {
                        padding = EdgeInsets.all(8.0)
                        graphic = Icon(Icons.arrow_back, "24", Colors.grey[500])
                        HBox.setMargin(this, EdgeInsets.only(top = 8.0))
                        setOnAction {
                            // On the detail screen, leave it first and let the navigator run onBack
                            if (Navigator.visibleScreen() is AssetDetailScreen) {
                                Navigator.pop(onBack)
                            } else onBack()
                        }
                    },
                    Label().apply {
                        title = this
                        text = getText(R.string.filter_selected)
                        textColor = Colors.blue[700]
                        alignment = Alignment.center
                        styleClass.add("title")
                        HBox.setMargin(this, EdgeInsets.only(top = 8.0))
                    }
                )
            }

            center = HBox().apply {
                backgroundColor = Colors.white
            }

            right = HBox().apply {
                backgroundColor = Colors.white
                alignment = Alignment.centerRight
                spacing = 8.0
                children.add(RaisedButton().apply {
                    text = action.title
                    textColor = Colors.black
                    padding = EdgeInsets.all(8.0)
                    // Only an item flagged as visible on the toolbar gets a 24 by 24 icon;
                    // otherwise the button shows its title alone.
                    if (action.isVisibleOnToolbar) {
                        graphic = ImageView(action.icon).apply {
                            fitWidth = 24.0
                            fitHeight = 24.0
                        }
                    }
                    setOnAction {
                        // A null action leaves a button that does nothing when clicked.
                        action.action?.invoke()
                    }
                    HBox.setMargin(this, EdgeInsets.only(bottom = 16.0))
                })
            }
        }
    }

}
