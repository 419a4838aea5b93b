/*
 * Renders each SubFilterItem as a list row with its text on the left and a checkbox on the right,
 * rebuilding the row on every updateItem call. Ticking the box or clicking the row writes the box
 * state to the item's isChecked and then runs the shared onTriggerFilterUpdate callback. Releasing
 * the mouse clears the list selection.
 */
package com.welvavex.unity.ui.filter.multiselect

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.unity.data.SubFilterItem
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint

class MultiSelectFilterCell : JFXListCell<SubFilterItem<*>>() {

    /**
     * Points at the checkbox of the latest built row; onAction reads it, so both handlers act on
     * the box currently shown.
     */
    private lateinit var checkBox: JFXCheckBox

    companion object {
        /**
         * Lives in the companion, so one callback serves every cell; it does nothing until
         * assigned.
         */
        var onTriggerFilterUpdate: () -> Unit = {}
    }

        override fun updateItem(filterItem: SubFilterItem<*>?, empty: Boolean) {
            super.updateItem(filterItem, empty)

            // An empty cell only drops its graphic and keeps no row.
            if (empty) {
                graphic = null
                return
            }

            text = ""
            style = "-fx-padding: 8px 16px"

            // Copies the box state into the item, so any caller must change the box before calling
            // it.
            fun onAction(item: SubFilterItem<*>?) {
                item?.isChecked = (checkBox.isSelected)
                onTriggerFilterUpdate.invoke()
            }

            val container = BorderPane().apply {
                // BorderPane has no alignment property, so this sets the cell's alignment
                alignment = Pos.CENTER
            }

            container.left = VBox().apply {
                children.addAll(Label().apply {
                    text = filterItem?.text
                    styleClass += "date-filter-label"
                    prefHeight = 32.0
                })
            }

            container.right = JFXCheckBox().apply {
                checkBox = this
                prefHeight = 32.0
                isSelected = filterItem?.isChecked ?: false
                checkedColor = Paint.valueOf("2196F3")

                setOnAction { onAction(filterItem) }
                isMnemonicParsing = false
            }

            container.setOnMouseClicked { event ->
                if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                    checkBox.isSelected = !checkBox.isSelected
                    onAction(filterItem)
                }
            }

            container.setOnMouseReleased {
                // An index of -1 clears the selection, so rows do not stay highlighted.
                listView.selectionModel.select(-1)
            }

            graphic = container
        }
}
