/*
 * Builds a panel for editing one text filter: a fixed-height app bar, with back and clear buttons
 * on either side of the filter's name, above a text field holding the filter's value. Each edit
 * writes the text, or null when it is empty, into filterOption.value and then calls
 * onFilterUpdated. Clear works by emptying the field, so it goes through that same listener. The
 * back button only calls hideAction and leaves closing to whoever owns the page.
 */
package com.welvavex.unity.ui.filter.text

import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXTextField
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.json.config.formdefinition.FilterOption
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font

class TextFilterPage(
    private val filterOption: FilterOption,
    private val onFilterUpdated: () -> Unit,
    val hideAction: () -> Unit
) {
    var root: Node
    /**
     * Both lateinit fields are assigned inside the init builders; clearButton is set while the app
     * bar is built, before the text field's listener that reads it is registered.
     */
    private lateinit var textField: JFXTextField
    private lateinit var clearButton: JFXButton
    private val leftRow = HBox()
    private val centerRow = HBox()
    private val rightRow = HBox()

    init {
        root = BorderPane().apply {
            prefWidth = 550.0
            prefHeight = 500.0


            //App Bar
            top = BorderPane().apply {
                minHeight = 48.0
                // Pinning the min, pref and max heights to 48 keeps the app bar from growing or
                // shrinking with the window.
                prefHeight = minHeight
                maxHeight = minHeight
                JFXDepthManager.setDepth(this, 1)

                //Filter - back button
                leftRow.apply {
                    setBackgroundColor(Colors.grey[200])
                    alignment = Alignment.centerLeft
                    spacing = 8.0
                    prefWidth = 100.0
                    BorderPane.setMargin(this, EdgeInsets.only(left = 0.0))
                    children.add(RaisedButton().apply {
                        text = getText(R.string.back)
                        setTextColor(Colors.blue[500])
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(left = 8.0))
                        // Back leaves the filter alone, because the text listener has already
                        // stored every edit.
                        setOnAction {
                            hideAction()
                        }
                    })
                }
                left = leftRow

                //Filter - center title
                centerRow.apply {
                    setBackgroundColor(Colors.grey[200])
                    alignment = Alignment.center
                    children.add(Label().apply {
                        text = filterOption.displayName
                        setTextColor(Colors.black)
                        alignment = Alignment.center
                        styleClass.add("title")
                    })
                }
                center = centerRow

                //Filter - right button
                rightRow.apply {
                    setBackgroundColor(Colors.grey[200])
                    alignment = Alignment.centerRight
                    spacing = 8.0
                    prefWidth = 100.0
                    BorderPane.setMargin(this, EdgeInsets.only(right = 0.0))
                    children.add(RaisedButton().apply {
                        clearButton = this
                        text = getText(R.string.clear)
                        // Starts disabled unless a stored value exists; the text listener enables it
                        // whenever the text becomes non-empty.
                        isDisable = filterOption.value.isNullOrEmpty()
                        setOnAction {
                            onClear()
                        }
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(right = 8.0))
                    })
                }
                right = rightRow
            }

            //Text Field
            center = JFXTextField().apply {
                padding = EdgeInsets.only(top = 16.0) // so it doesn't collide with app bar
                textField = this
                // This is assigned before the listener below is added, so loading the stored value
                // does not fire onFilterUpdated.
                text = filterOption.value
                promptText = getText(R.string.filter_type_here_to_filter)
                font = Font.font(16.0)
                BorderPane.setAlignment(this, Alignment.topCenter)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0, 32.0))
                addOnScreenKeyboardSupport()
                // For example, typing "ab" stores "ab" and enables Clear; deleting back to ""
                // stores null and disables it, and every change calls onFilterUpdated.
                textProperty().addListener { _, _, newValue ->
                    clearButton.isDisable = newValue.isEmpty()
                    filterOption.value = if (newValue.isNotEmpty()) newValue else null
                    onFilterUpdated()
                }
            }
        }
    }

    /**
     * Emptying the field fires the text listener, which nulls the value, disables Clear and
     * notifies the caller; an already empty field fires nothing, but Clear is disabled in that
     * case anyway.
     */
    private fun onClear() {
        textField.text = ""
    }
}
