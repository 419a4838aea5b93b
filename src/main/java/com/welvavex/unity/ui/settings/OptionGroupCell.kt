/*
 * Renders each settings entry as a vertical stack of two labels, its title and summary, colored
 * from the theme's text styles. A primary-button click that did not move since the press
 * dispatches SelectOptionGroup with the cell's row index to SettingsStore.
 */
package com.welvavex.unity.ui.settings

import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.settings.SettingsItem
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.VBox

class OptionGroupCell : JFXListCell<SettingsItem>() {
    override fun updateItem(optionGroup: SettingsItem?, empty: Boolean) {
        super.updateItem(optionGroup, empty)
        // Cells are reused, so an empty cell drops its graphic; non-empty cells get a fresh VBox
        // on every update.
        if (empty) {
            graphic = null
            return
        }
        // Blank text keeps the cell's own text from showing beside the graphic.
        text = ""
        graphic = VBox().apply {
            children.addAll(
                    Label().apply {
                        text = optionGroup?.title
                        setTextColor(Theme.of(BuildContext())
                                .textTheme!!.subhead.color)

                        alignment = Alignment.centerLeft
                        // Lets the label stretch to the VBox width so left alignment applies.
                        maxWidth = Double.MAX_VALUE

                        styleClass.add("title")
                    },
                    Label().apply {
                        text = optionGroup?.summary
                        setTextColor(Theme.of(BuildContext())
                                .textTheme!!.body2.color)

                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE

                        styleClass.add("subhead")
                    }
            )

            setOnMouseClicked {
                // The index is read at click time, so a reused cell reports its current row.
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                    SettingsStore.dispatch(SelectOptionGroup(index))
                }
            }
        }
    }
}
