/*
 * Renders a form page as a list row showing its title and, when the page is flagged, an error
 * count, and reports clicks on the row to onCellSelection with the page id. Each non-empty update
 * builds a new graphic, so a reused cell keeps no nodes from its previous item, and an empty
 * update clears the graphic. Once the cell is attached to a list, its widths are bound to the
 * list's width minus 22.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.widgets.bindWidths
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority

class FormPageCell(val onCellSelection: (Int) -> Unit) : JFXListCell<FormPage>() {

    init {
        this.listViewProperty().addListener { _, _, list ->
            if (list != null) {
                bindWidths(list.widthProperty().subtract(22))
            }
        }
    }

    override fun updateItem(formPage: FormPage?, empty: Boolean) {
        super.updateItem(formPage, empty)
        if (empty) {
            graphic = null
        } else {
            styleClass.addAll("form-cell")
            style = "-fx-padding: 0px;"
            text = ""
            graphic = HBox().apply {
                setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        // Only a primary-button click with no movement since the press counts as a
                        // selection; a null page reports id 0.
                        onCellSelection(formPage?.id ?: 0)
                    }
                }
                alignment = Pos.CENTER
                children.addAll(
                    Label().apply {
                        text = formPage?.title
                        alignment = Pos.CENTER_LEFT
                        maxWidth = Double.MAX_VALUE
                        isWrapText = true
                        prefHeight = 60.0
                        HBox.setHgrow(this, Priority.ALWAYS)
                        if (formPage != null && formPage.shouldShowError) {
                            styleClass.add("form-page-cell-error-text")
                        } else {
                            styleClass.add("form-page-cell-text")
                        }
                    },
                    Label().apply {
                        // For a null page the elvis gives an empty string, so the label is blank
                        // rather than showing "null".
                        text = (formPage?.errorCount ?: "").toString()
                        isVisible = formPage != null && formPage.shouldShowError
                        styleClass.add("form-page-cell-error-count-label")
                    }
                )
                style = "-fx-padding: 8px 12px;"
                styleClass.add("form-cell-with-bottom-border")
            }
        }
    }
}
