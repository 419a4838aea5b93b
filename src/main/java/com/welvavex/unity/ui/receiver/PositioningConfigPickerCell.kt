/*
 * Renders each positioning-config row as the item's name on the left and a checkbox on the right.
 * The box is ticked when the item's id equals the user's stored positioning-configuration
 * preference. Either a checkbox action or a still primary click on the row runs onAction. That
 * method passes the row's item to the caller's callback and then refreshes the whole list, so
 * every visible row redraws its tick.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

class PositioningConfigPickerCell(
    private val onItemSelected: (PositioningConfigItem) -> Unit
) : JFXListCell<PositioningConfigItem>() {

    override fun updateItem(item: PositioningConfigItem?, empty: Boolean) {
        super.updateItem(item, empty)
        when (empty) {
            // Cells are reused while scrolling, so an empty row must drop its graphic or it would
            // keep showing an earlier item's name and checkbox.
            true -> graphic = null
            false -> {
                text = ""
                graphic = BorderPane().apply {
                    left = VBox().apply {
                        children.addAll(
                            Label().apply {
                                text = item!!.name
                                styleClass.add("subhead")
                            }
                        )
                    }
                    right = JFXCheckBox().apply {
                        isMnemonicParsing = false
                        // With no stored preference the default -1 is compared, so no row is
                        // ticked unless an item's id is itself -1.
                        isSelected = item!!.id == PrefUtils.getLocalInstance().getLongPref(
                            State.UserSpecificPrefs.pk_positioning_configuration.name, -1L
                        )
                        onAction = EventHandler<ActionEvent> {
                            this@PositioningConfigPickerCell.onAction()
                        }
                    }
                    // isStillSincePress ignores clicks that end a drag, and secondary-button
                    // clicks do nothing.
                    onMouseClicked = EventHandler<MouseEvent> { event ->
                        if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                            onAction()
                        }
                    }
                    // Clear the list selection so the row does not stay highlighted
                    onMouseReleased = EventHandler<MouseEvent> {
                        listView.selectionModel.select(-1)
                    }
                }
            }
        }
    }

    /**
     * refresh makes each visible cell run updateItem again, which re-reads the preference after
     * the callback has run.
     */
    fun onAction() {
        onItemSelected(item)
        listView.refresh()
    }
}
