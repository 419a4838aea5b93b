/*
 * Renders one row of the artifact download list from an ArtifactCellItem, building a fresh graphic
 * on every updateItem call according to the item's type. Headers show the upper-cased key on a
 * grey strip, the footer shows the summary text from BaseUiUtils, and artifact rows pair a
 * checkbox with the artifact's label and size. Checking the box or clicking the row writes the new
 * state back into the ArtifactDisplayListItem's isChecked, which is the state the download screen
 * later reads.
 */
package com.welvavex.unity.ui.artifactdownload

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXRippler
import com.welvavex.common.util.FileUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.ui.ArtifactDataManager
import com.welvavex.unity.ui.BaseUiUtils
import java.util.Locale
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint

class ArtifactCell : JFXListCell<ArtifactCellItem>() {
    /**
     * Holds the checkbox of the artifact row this cell built most recently, so the row's click
     * handler toggles the box that is currently shown.
     */
    private lateinit var checkBox: JFXCheckBox
    override fun updateItem(cellItem: ArtifactCellItem?, empty: Boolean) {
        super.updateItem(cellItem, empty)
        // Recycled or empty cells clear their graphic and stop, so no stale row is left visible.
        if (empty || cellItem == null) {
            graphic = null
            return
        }
        text = ""
        // Header and footer items carry no value, so they are disabled and only artifact rows stay
        // interactive.
        isDisabled = cellItem.value == null
        style = "-fx-padding: 0px;"
        val cellNode = when (cellItem.type) {
            ArtifactCellType.SECTION_HEADER -> createHeaderCell(cellItem.key)
            // The non-null assertion relies on every ARTIFACT_CELL item being built with a value,
            // as the download screen does when it fills the list.
            ArtifactCellType.ARTIFACT_CELL -> createArtifactCell(cellItem.value!!)
            ArtifactCellType.FOOTER -> createFooterCell()
        }
        graphic = cellNode
        styleClass.add("form-cell")
        cellRippler = JFXRippler()
    }


    private fun createHeaderCell(title: String): Node {
        return VBox().apply {
            prefHeight = 55.0
            alignment = Pos.BOTTOM_LEFT
            backgroundColor = Colors.grey[200]
            children += Label().apply {
                text = title.uppercase(Locale.getDefault())
                styleClass.add("artifact-header-label")
                textColor = Colors.blue[500]

            }

            padding = EdgeInsets.symmetric(8.0, 16.0)
        }
    }

    private fun createFooterCell(): Node {
        return VBox().apply {
            alignment = Pos.BOTTOM_LEFT
            backgroundColor = Colors.grey[200]
            children += Label().apply {
                text = BaseUiUtils.getInstance().createSummaryInfo()
                textColor = Colors.black
                styleClass.add("artifact-footer-label")
                style = "-fx-text-base-color: green;"
            }

            padding = EdgeInsets.symmetric(8.0, 10.0)
        }
    }

    private fun createArtifactCell(item: ArtifactDataManager.ArtifactDisplayListItem): Node {
        return HBox().apply {
            prefHeight = 50.0
            padding = EdgeInsets.only(0.0, 0.0, 16.0, 0.0)
            alignment = Pos.CENTER_LEFT
            children += arrayOf(
                JFXCheckBox().apply {
                    checkBox = this
                    isSelected = item.isChecked
                    setOnAction { item.isChecked = isSelected }
                    checkedColor = Paint.valueOf("2196F3")
                    isMnemonicParsing = false
                    padding = EdgeInsets.all(16.0)
                },

                Label().apply {
                    val sizeInBytes = item.value.size
                    // Zero or negative sizes drop the suffix, so a size of 0 shows only
                    // displayText; positive sizes append the formatted size in parentheses.
                    val sizeDisplayText = if (sizeInBytes > 0) " (${FileUtils.getInstance().getSizeDisplayText(sizeInBytes)})" else  ""
                    styleClass.add("artifact-label")
                    text = item.value.displayText.plus(sizeDisplayText)
                    textColor = Colors.black
                }
            )

            setOnMouseClicked {
                // Only a primary-button click without a drag toggles the row; the item is updated
                // directly here because setting isSelected in code does not fire the checkbox's
                // action handler.
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                    checkBox.isSelected = !checkBox.isSelected
                    item.isChecked = checkBox.isSelected
                }
            }
        }
    }
}
