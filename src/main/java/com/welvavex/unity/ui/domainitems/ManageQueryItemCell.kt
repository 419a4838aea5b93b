/*
 * Draws one row of the manage-queries list, with the query name on the left and a clear button on
 * the right. The button is enabled only when the row's model is cached. Clicking it shows a
 * confirmation dialog that carries the row's model and the TAG_CLEAR_WORK_ACTIVITIES tag.
 * ManageQueriesScreen.onConfirm checks for that tag, then clears the query and refreshes the list.
 */
package com.welvavex.unity.ui.domainitems

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXRippler
import com.welvavex.common.Platform
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.getText
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane

class ManageQueryItemCell : JFXListCell<ManageQueryModel>() {
    override fun updateItem(cellItem: ManageQueryModel?, empty: Boolean) {
        super.updateItem(cellItem, empty)
        // Empty or recycled cells drop their graphic so that a stale row does not stay visible.
        if (empty || cellItem == null) {
            graphic = null
        } else {
            // The cell's own text is cleared so that only the built graphic shows.
            text = ""
            setDisabled(false)
            style = "-fx-padding: 0px;"
            // A new row node is built on every update, so the button state always follows the
            // current isCached value.
            graphic = createWorkActivitiesCell(cellItem)
            styleClass.add("form-cell")
            cellRippler = JFXRippler()
        }
    }

    /**
     *
     *It creates the UI for a cell in the manage queries list.
     *
     * @param cellItem: It contains the data which gets bound to the cells inside the list.
     * @return UI representation (as a Node) of list cells.
     */
    private fun createWorkActivitiesCell(cellItem: ManageQueryModel):Node {
        val root = BorderPane()
        // This sets the alignment of the cell itself, not of the BorderPane.
        alignment = Pos.BOTTOM_LEFT

        val title = Label().apply {
            alignment = Pos.CENTER
            padding = EdgeInsets.symmetric(10.0, 15.0)
            text = cellItem.queryName
            isWrapText = true
            setTextColor(Colors.welvavexGray)
            style = "-fx-font-weight: 600; -fx-font-size: 18px;"
        }
        root.left = title

        val clearButton: RaisedButton
        clearButton = RaisedButton().apply {
            alignment = Pos.CENTER
            text = getText(R.string.cityworks_clear_workorders)
            setTextColor(Colors.welvavexModusBlue)
            padding = EdgeInsets.symmetric(10.0, 15.0)
            // Once the screen marks a query as not cached and refreshes, the next rebuild disables
            // this button.
            isDisable = cellItem.isCached.not()
            style = "-fx-border-style: solid solid solid solid;-fx-border-width: 1;-fx-font-size: 18.0px;-fx-border-color: #0063A3;"
            setOnAction {
                Platform.getInstance().foreground {
                    // The dialog's arg is the row's model and its tag is
                    // TAG_CLEAR_WORK_ACTIVITIES, which is what ManageQueriesScreen.onConfirm
                    // matches and casts.
                    BaseUiUtils.getInstance().show(
                        DialogArgs<Any>(
                            getText(R.string.cityworks_clear_workorders),
                            getText(
                                R.string.cityworks_clear_workorders_prompt_message
                            )
                        )
                            .setOkButtonText(getText(R.string.cityworks_clear_button_title))
                            .setCancelable(true)
                            .setArg(cellItem)
                            .setTag(ManageQueriesScreen.TAG_CLEAR_WORK_ACTIVITIES))
                }
            }
        }
        root.right = clearButton
        root.padding = EdgeInsets.symmetric(10.0, 16.0)
        return root
    }

}
