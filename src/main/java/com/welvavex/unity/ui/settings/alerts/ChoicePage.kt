/*
 * Lays out a yes/cancel confirmation as a 600-wide BorderPane, with the prompt label on top and
 * two raised buttons centered in a bottom row. The owning alert supplies hideAction. Cancel only
 * calls hideAction, while the accept button runs okAction and then hideAction. onCreate does
 * nothing, so all setup happens while the node is built.
 */
package com.welvavex.unity.ui.settings.alerts

import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font

internal class ChoicePage(
    val prompt: String,
    val okAction: () -> Unit,
    val hideAction: () -> Unit
) : Screen() {

    private var okButton: Button? = null

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            prefWidth = 600.0
            top = Label().apply {
                text = prompt
                font = Font.font(20.0)
                padding = EdgeInsets.all(8.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
            }
            bottom = HBox().apply {
                alignment = Alignment.center
                children.addAll(
                    RaisedButton().apply {
                        // The label comes from a string resource id rather than raw text.
                        setTextId(R.string.cancel)
                        padding = EdgeInsets.all(8.0)
                        setOnAction {
                            hideAction()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    },
                    RaisedButton().apply {
                        this@ChoicePage.okButton = this
                        setTextId(R.string.btn_yes)
                        // This style class lets stylesheets style the accept button apart from
                        // cancel.
                        styleClass.add("dialog-accept")
                        padding = EdgeInsets.all(8.0)
                        setOnAction {
                            // okAction runs before hideAction. If okAction throws, hideAction is
                            // never reached and the alert stays open.
                            okAction()
                            hideAction()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    }
                )
            }
        }
    }

    /**
     * Left empty because the buttons and their handlers are already wired in _buildNode.
     */
    override fun onCreate() {

    }
}
