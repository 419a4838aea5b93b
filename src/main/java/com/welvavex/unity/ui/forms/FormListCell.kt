/*
 * Shows each form definition as a styled name label and reports a primary click on it by hiding
 * the host, then calling the selection callback.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListCell
import com.welvavex.unity.data.FormDefinitionListItem
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.MouseButton

class FormListCell(private val onFormDefinitionSelected: (FormDefinitionListItem) -> Unit, private val hideAction: () -> Unit) : JFXListCell<FormDefinitionListItem>() {
    override fun updateItem(formDefinition: FormDefinitionListItem?, empty: Boolean) {
        super.updateItem(formDefinition, empty)
        if (!empty && formDefinition != null) {
            text = ""
            graphic = Label(formDefinition.formDefinition.name).apply {
                styleClass.add("subhead")
            }
            onMouseClicked = EventHandler {
                // Ignores clicks that ended a drag or used another mouse button.
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                    hideAction()
                    onFormDefinitionSelected(formDefinition)
                }
            }
            // Clear the list selection on release
            onMouseReleased = EventHandler { listView.selectionModel.select(-1) }
        } else {
            // Empty rows drop the label and click handler so a reused cell does not fire for an
            // old item.
            graphic = null
            onMouseClicked = null
        }
    }
}
