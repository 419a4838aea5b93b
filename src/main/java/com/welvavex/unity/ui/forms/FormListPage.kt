/*
 * Builds a panel with a title, a list of form definitions and a dismiss button, and exposes the
 * finished layout as root and the list control as listView. All nodes are created once in init
 * from the constructor arguments. The list is filled with formDefinitions, and every cell gets
 * both callbacks, so selection and hiding are handled by the cells and by whoever supplies the
 * callbacks.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.data.FormDefinitionListItem
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font

class FormListPage(private val title: String, private val formDefinitions: List<FormDefinitionListItem>, private val onFormDefinitionSelected: (FormDefinitionListItem) -> Unit, private val hideAction: () -> Unit) {
    var root: Node
    var listView: JFXListView<FormDefinitionListItem>

    init {
        root = BorderPane().apply {
            prefWidth = 400.0
            top = Label().apply {
                text = title
                this.font = Font.font(24.0)
                padding = EdgeInsets.all(4.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
            }
            val formDefinitionsList = JFXListView<FormDefinitionListItem>().apply {
                // Assigned from inside the apply block because Kotlin requires listView, like
                // root, to be set before init finishes.
                listView = this
                prefHeight = 400.0
                setCellFactory { FormListCell(onFormDefinitionSelected, hideAction) }
                items.setAll(formDefinitions)
            }
            center = formDefinitionsList
            bottom = HBox().apply {
                alignment = Alignment.center
                children.addAll(RaisedButton().apply {
                    setTextId(R.string.dismiss)
                    padding = EdgeInsets.all(8.0)
                    // Dismissing only calls hideAction and passes no selection to
                    // onFormDefinitionSelected.
                    setOnAction { hideAction() }
                    HBox.setMargin(this, EdgeInsets.all(8.0))
                })
            }
        }
    }
}
