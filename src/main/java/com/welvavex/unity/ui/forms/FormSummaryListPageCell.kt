/*
 * Renders a form summary row with a left column holding the page name, progress text and score,
 * and a right-hand label showing a rating value whose look comes from an inline style string on
 * the item. Each non-empty update builds a new graphic from the item, and an empty update clears
 * it. Null item fields become empty text. Once the cell is attached, its widths are bound to the
 * list's width minus 22.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.bindWidths
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class FormSummaryListPageCell : JFXListCell<FormSummaryListPageItem>() {

    init {
        this.listViewProperty().addListener { _, _, list ->
            if (list != null) {
                bindWidths(list.widthProperty().subtract(22))
            }
        }
    }

    override fun updateItem(item: FormSummaryListPageItem?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty) {
            graphic = null
        } else {
            text = ""
            graphic = HBox().apply {
                alignment = Pos.CENTER
                children.addAll(
                    VBox().apply {
                        maxWidth = Double.MAX_VALUE
                        alignment = Pos.CENTER_LEFT
                        HBox.setMargin(this, EdgeInsets.only(0.0, 8.0, 0.0, 8.0))
                        HBox.setHgrow(this, Priority.ALWAYS)
                        children.addAll(
                            Label().apply {
                                text = item?.pageName ?: ""
                                styleClass.addAll("form-summary-page-list-item-label1")
                            },
                            Label().apply {
                                text = item?.questionsCompleted ?: ""
                                // If the item is null, the progress and score labels fall back to
                                // visible, but their text is empty.
                                isVisible = item?.isShowProgress ?: true
                                styleClass.addAll("form-summary-page-list-item-label2")
                            },
                            Label().apply {
                                text = item?.score ?: ""
                                isVisible = item?.isShowScore ?: true
                                styleClass.addAll("form-summary-page-list-item-label2")
                            }
                        )
                    },
                    Label().apply {
                        text = item?.ragValue ?: ""
                        // Hidden when ragValue is null, empty or only whitespace, so "A" is shown
                        // and "  " is hidden.
                        isVisible = !item?.ragValue.isNullOrBlank()
                        alignment = Pos.CENTER_RIGHT
                        HBox.setMargin(this, EdgeInsets.only(0.0, 8.0, 0.0, 8.0))
                        styleClass.addAll("form-summary-page-rag-label")
                        // An inline style overrides style-class rules for the same properties, and
                        // an empty string sets no inline style.
                        style = item?.ragColorStyle ?: ""
                    }
                )
            }
        }
    }
}
