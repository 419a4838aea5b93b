/*
 * Lays out an informational message as a 350-wide BorderPane, with a 20pt title on top, a 14pt
 * wrapping message in the center and one centered button below. Pressing the button only calls
 * hideAction, so the alert reports no result back to the caller. All views are created in
 * _buildNode, and onCreate adds nothing.
 */
package com.welvavex.unity.ui.settings.alerts

import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font

internal class InfoAlertPage(
    val title: String,
    val message: String,
    val okLabel: String,
    val hideAction: () -> Unit
) : Screen() {

    private var okButton: Button? = null

    override fun onCreate() {}

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            prefWidth = 350.0
            top = Label().apply {
                text = title
                font = Font.font(20.0)
                padding = EdgeInsets.all(8.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
            }
            center = Label().apply {
                text = message
                font = Font.font(14.0)
                // Wrapping lets a long message grow downward within the 350 width instead of
                // widening the alert or being cut off.
                isWrapText = true
                padding = EdgeInsets.all(8.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
            }
            bottom = HBox().apply {
                alignment = Alignment.center
                children.addAll(
                    RaisedButton().apply {
                        this@InfoAlertPage.okButton = this
                        // okLabel is set as plain text, so the caller must pass text that is
                        // already localized rather than a resource id.
                        text=okLabel
                        styleClass.add("dialog-accept")
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                        setOnAction {
                            // Dismissal is the button's only effect.
                            hideAction()
                        }
                    }
                )
            }
        }
    }
}
