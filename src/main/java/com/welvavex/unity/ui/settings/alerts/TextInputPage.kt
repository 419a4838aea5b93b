/*
 * Shows a text-entry dialog body made of a title label with the prompt, a text field prefilled
 * with inputValue, and a row with Cancel and OK buttons. _buildNode builds the node and also
 * records the text field, so the OK handler can read it later. Cancel only calls hideAction. OK
 * first hands the current text to okAction and then calls hideAction, so the caller receives the
 * value before the dialog closes.
 */
package com.welvavex.unity.ui.settings.alerts

import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font

internal class TextInputPage(val prompt: String, val inputValue: String,
                             val okAction: (String) -> Unit, val hideAction: () -> Unit) : Screen() {

    /**
     * This is assigned inside _buildNode, and reading it before the node is built throws. The OK
     * handler relies on _buildNode having run first.
     */
    lateinit private var textField: TextField

    private var okButton: Button? = null

    override fun onCreate() {

    }

    override fun _buildNode(context: BuildContext): Node {

        val borderPane = BorderPane().apply {
            prefWidth = 600.0

            top = Label().apply {
                text = prompt
                font = Font.font(20.0)
                padding = EdgeInsets.all(8.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
            }

            center = TextField().apply {
                textField = this
                text = inputValue
                font = Font.font(16.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0, 32.0))

                addOnScreenKeyboardSupport()
            }

            bottom = HBox().apply {
                alignment = Alignment.center

                children.addAll(
                        RaisedButton().apply {
                            setTextId(R.string.cancel)
                            padding = EdgeInsets.all(8.0)

                            setOnAction {
                                hideAction()
                            }

                            HBox.setMargin(this, EdgeInsets.all(8.0))
                        },
                        RaisedButton().apply {

                            okButton = this

                            // This style class lets stylesheet rules target the accepting button.
                            // The cancel button has no such class.
                            styleClass.add("dialog-accept")

                            setTextId(R.string.ok)
                            padding = EdgeInsets.all(8.0)
                            disableProperty().set(false)

                            setOnAction {
                                // The field is read when the button is clicked, so okAction
                                // receives any edits made after the page was built. An untouched
                                // field yields inputValue.
                                okAction(textField.text)

                                hideAction()
                            }

                            HBox.setMargin(this, EdgeInsets.all(8.0))
                        })
            }
        }

        return borderPane
    }

}
