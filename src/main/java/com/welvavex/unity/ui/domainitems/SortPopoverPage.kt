/*
 * Builds a popover column of raised buttons, one for each sort option, and highlights the button
 * that matches the selected option. Clicking any other option passes it to the onSortOption
 * callback. Every click hides the popup when one was given. getRoot exposes the column.
 */
package com.welvavex.unity.ui.domainitems

import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.State
import com.welvavex.unity.json.config.formdefinition.SortOption
import com.welvavex.unity.model.common.DomainItemClassification
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * Page that shows a button for each of the available sort options.
 */
class SortPopoverPage(
    private val sortOptions: List<SortOption>,
    private val selectedSortOption: SortOption,
    private val popup: JFXPopup? = null,
    private val onSortOption: (sortOption: SortOption) -> Unit
) {

    private val root = VBox()

    init {
        root.apply {
            setBackgroundColor(this, Colors.white)
            spacing = 8.0
            JFXDepthManager.setDepth(this, 1)
        }

        for (sortOption in sortOptions) {
            // Options are matched by full display name, not by identity. Every option sharing the
            // selected name shows as selected and does not fire the callback.
            val isSelected = selectedSortOption.fullDisplayName == sortOption.fullDisplayName
            root.children += RaisedButton().apply {
                text = sortOption.fullDisplayName
                // The classification is looked up again for each button. The fixed 290 width
                // applies only when a classification is found and it is not a Cityworks one;
                // otherwise the default preferred width stays.
                val domainItemType = DomainItemClassification.get(State.getInstance().currentClassificationId)
                if (domainItemType != null) {
                    if (!domainItemType.isCityworksClassification) {
                        prefWidth = 290.0
                    }
                }
                setTextColor(this, Colors.welvavexGray)
                setBackgroundColor(this, Colors.white)
                if (isSelected) {
                    // The selected style class is added next to the blue text and pale blue
                    // background that are set in code.
                    styleClass += "sort-option-selected"
                    setTextColor(this, Colors.welvavexModusBlue)
                    setBackgroundColor(this, Colors.welvavexModusPaleBlue)
                }
                padding = EdgeInsets.symmetric(8.0, 24.0)
                alignment = Alignment.centerLeft
                // An unbounded maximum width lets each button stretch to the full width of the
                // VBox.
                maxWidth = Double.MAX_VALUE


                setOnAction {
                    // Clicking the option that is already selected sends nothing, but the popup
                    // still closes.
                    if (!isSelected) {
                        onSortOption(sortOption)
                    }
                    popup?.hide()
                }
            }
        }
    }

    fun getRoot(): Region {
        return root
    }
}
