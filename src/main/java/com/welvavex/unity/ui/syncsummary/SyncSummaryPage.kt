/*
 * Builds a screen that reports a successful sync. It has a heading and the caller's title on top,
 * a bordered list of display items in the middle, and a dismiss button at the bottom. The
 * caller-supplied hideAction is wired to the button and is also handed to every list cell. All
 * layout happens in _buildNode from the constructor arguments alone. The items are copied into the
 * list view once, when the screen is built.
 */
package com.welvavex.unity.ui.syncsummary

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.Border
import javafx.scene.layout.BorderPane
import javafx.scene.layout.BorderStroke
import javafx.scene.layout.BorderStrokeStyle
import javafx.scene.layout.BorderWidths
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Font

internal class SyncSummaryPage(
    val title: String,
    val displayItems: List<SyncSummaryDisplayItem>,
    val hideAction: () -> Unit,
) : Screen() {

    /**
     * No setup is needed before building, because the node tree depends only on the constructor
     * arguments.
     */
    override fun onCreate() = Unit

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            prefWidth = 600.0
            top = VBox().apply {
                alignment = Alignment.center
                children.addAll(
                    Label().apply {
                        // The heading comes from a string resource, while the second label shows
                        // the caller's title verbatim.
                        setTextId(R.string.work_order_notification_sync_successful)
                        font = Font.font(24.0)
                        padding = EdgeInsets.all(8.0)
                    },
                    Label().apply {
                        text = title
                        font = Font.font(16.0)
                        padding = EdgeInsets.all(8.0)
                        style = "-fx-text-fill: -blue-400"
                    },
                )
                // This margin is a static layout constraint stored on the VBox, and it only takes
                // effect because the VBox becomes the BorderPane's top child.
                BorderPane.setMargin(this, EdgeInsets.symmetric(vertical = 8.0))
            }
            center = JFXListView<SyncSummaryDisplayItem>().apply {
                prefHeight = 400.0
                border = Border(
                    BorderStroke(
                        Colors.grey.get(500).fx,
                        BorderStrokeStyle.SOLID,
                        CornerRadii.EMPTY,
                        BorderWidths.DEFAULT,
                    ),
                )
                // Keeps the list out of keyboard focus traversal.
                isFocusTraversable = false
                items.setAll(displayItems)
                // Each cell is built with the same hideAction that the dismiss button calls.
                setCellFactory {
                    SyncSummaryCell(hideAction)
                }
                BorderPane.setMargin(this, EdgeInsets.symmetric(horizontal = 16.0))
            }
            bottom = HBox().apply {
                alignment = Alignment.center
                children.addAll(
                    RaisedButton().apply {
                        setTextId(R.string.work_order_notification_dismiss)
                        padding = EdgeInsets.all(8.0)
                        // Dismissing only calls hideAction, and the page itself does not remove or
                        // close anything.
                        onAction = EventHandler { _: ActionEvent ->
                            hideAction()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    },
                )
            }
        }
    }
}
