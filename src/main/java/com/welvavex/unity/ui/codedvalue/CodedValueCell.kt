/*
 * Draws one CustomFieldSpinnerItem as a list row showing its displayValue, with a checkbox on the
 * right in multi-select mode. A checkbox action or a primary click writes the row's state into the
 * shared selectedIndexes map, keyed by item. In single-select mode, a click passes the item to
 * onCustomFieldSpinnerItem instead.
 */
package com.welvavex.unity.ui.codedvalue

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.forms.CustomFieldSpinnerItem
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

class CodedValueCell(
    val multiSelect: Boolean,
    var selectedIndexes: HashMap<CustomFieldSpinnerItem, Boolean>,
    val onCustomFieldSpinnerItem: (item: CustomFieldSpinnerItem) -> Unit
) : JFXListCell<CustomFieldSpinnerItem>() {

    /**
     * This is assigned only when multiSelect is true, and it is read only then, by the click
     * handler.
     */
    private lateinit var checkBox: JFXCheckBox

    override fun updateItem(item: CustomFieldSpinnerItem?, empty: Boolean) {
        super.updateItem(item, empty)

        // Empty cells drop their graphic and click handler, so a reused cell keeps no old row or
        // callback.
        if (empty) {
            graphic = null
            onMouseClicked = null
            return
        }

        text = ""
        style = "-fx-padding: 0px;"

        BorderPane().let {
            it.padding = EdgeInsets.all(10.0)
            it.prefWidth = 350.0

            VBox().let { hBox ->
                Label().let { label ->
                    label.maxWidth = 330.0
                    label.text = item?.displayValue
                    label.styleClass.add("subhead")
                    hBox.children.addAll(label)
                }
                it.left = hBox
            }

            if (multiSelect) {
                JFXCheckBox().let { checkbox ->
                    this.checkBox = checkbox
                    // Items missing from the map show as unchecked.
                    checkbox.isSelected = selectedIndexes[item] ?: false
                    checkbox.setOnAction {
                        selectedIndexes[item!!] = checkbox.isSelected
                    }
                    checkbox.isMnemonicParsing = false
                    it.right = checkbox
                }
            }

            graphic = it
        }

        setOnMouseClicked {
            // isStillSincePress ignores presses that turned into drags, and toggling here stores
            // the value just as the checkbox's own action does.
            if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                if (multiSelect) {
                    checkBox.isSelected = !checkBox.isSelected
                    selectedIndexes[item!!] = checkBox.isSelected
                } else
                    onCustomFieldSpinnerItem(item!!)
            }
        }
    }

}
