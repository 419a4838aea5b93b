/*
 * Builds a vertical column of buttons, one for each date filter option given, to be shown inside a
 * popup. Pressing a button closes the popup, if one was supplied, and then passes that option's
 * DateFilterItem to the callback.
 */
package com.welvavex.unity.ui.filter.date

import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.util.android.data.EnumSpinnerItem
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

class DateFilterPopover(
    private val dateFilterItems: List<EnumSpinnerItem<DateFilterItem>>,
    private val popup: JFXPopup? = null,
    private val onDateFilterItem: (DateFilterItem) -> Unit
) {
    val root: Region = VBox().apply {
        setBackgroundColor(Colors.white)
        spacing = 8.0
        JFXDepthManager.setDepth(this, 1)

        // Buttons appear in the order of dateFilterItems, and each is labelled with its
        // displayValue.
        dateFilterItems.forEach { dateFilterItem ->
            children += RaisedButton().apply {
                text = dateFilterItem.displayValue
                setTextColor(Colors.lightBlue)
                padding = EdgeInsets.symmetric(vertical = 8.0, horizontal = 24.0)
                alignment = Alignment.centerLeft
                // An unbounded max width lets each button stretch to the column's width, so the
                // left-aligned labels line up.
                maxWidth = Double.MAX_VALUE
                setOnAction {
                    // Because the popup is hidden first, it is already closed when the callback
                    // runs. When popup is null, only the callback fires.
                    popup?.hide()
                    onDateFilterItem.invoke(dateFilterItem.value)
                }
            }
        }
    }
}
