/*
 * Renders each ActionData in a JFoenix list as a label of its description, with a fresh ripple for
 * each filled row.
 */
package com.welvavex.unity.ui.filter.text

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXRippler
import com.welvavex.unity.db.config.ActionData

import javafx.scene.control.Label

class ActionCell : JFXListCell<ActionData>() {

    override fun updateItem(action: ActionData?, empty: Boolean) {
        super.updateItem(action, empty)

        // Cells are reused, so empty rows must drop the previous row's label.
        if (empty || action == null) {
            graphic = null
        } else {
            text = ""

            graphic = Label(action.description).apply {
                styleProperty().set("-fx-font-size: 16.0px;\"")
            }

            cellRippler = JFXRippler()
        }
    }

}
