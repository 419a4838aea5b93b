/*
 * Lays out the picker as a 400-wide BorderPane with a centred title on top, a 400-high list of
 * configurations in the centre and a dismiss button at the bottom that closes the owning dialog.
 * Every row is a PositioningConfigPickerCell that shares the page's callback, so choosing any row
 * reports that item to the caller. The dialog builds the page, shows root as its content and calls
 * onCreate and onDestroy around its lifetime. Both hooks are empty here.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font

class PositioningConfigPickerPage(
    val dialog: PositioningConfigPickerDialog,
    val title: String,
    private val listItems: List<PositioningConfigItem>,
    private val onItemSelected: (PositioningConfigItem) -> Unit
) {
    /**
     * Built once in init; the dialog reads it to set its content.
     */
    var root: Node

    init {
        root = BorderPane().apply {
            prefWidth = 400.0
            top = Label().apply {
                text = title
                font = Font.font(20.0)
                // The 4-pixel padding sits inside the label and the 16-pixel margin outside it.
                padding = EdgeInsets.all(4.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.all(16.0))
            }
            center = JFXListView<PositioningConfigItem>().apply {
                prefHeight = 400.0
                // The list calls this factory for each cell it needs, so every cell gets the same
                // callback.
                cellFactory = javafx.util.Callback {
                    PositioningConfigPickerCell(onItemSelected)
                }
                // setAll copies the elements into the view's own observable list, so later changes
                // to listItems are not shown.
                items.setAll(listItems)
            }
            bottom = HBox().apply {
                alignment = Alignment.center
                children.addAll(
                    RaisedButton().apply {
                        setTextId(R.string.dismiss)
                        padding = EdgeInsets.all(8.0)
                        onAction = EventHandler<ActionEvent> { dialog.close() }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    }
                )
            }
        }
    }

    fun onCreate() {
    }

    fun onDestroy() {
    }
}
