/*
 * Builds a fixed-size dialog body that lets the user pick one bulk action from a combo box and
 * confirm it. The constructor does all the work: it assembles a title, a caption, the combo box
 * filled with the given actions with the first one selected, and a right-aligned Cancel/OK row,
 * then exposes the tree through root. Both buttons call hideAction. Only OK then passes the combo
 * box's current value to onActionSelected, and it passes nothing when the list was empty.
 */
package com.welvavex.unity.ui.filter.text

import com.jfoenix.controls.JFXComboBox
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.db.config.ActionData
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BorderPane
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.util.Callback

class UpdateStatusPage(private val availableBulkActions: List<ActionData>,
                       private val onActionSelected: (ActionData) -> Unit,
                       val hideAction: () -> Unit) {

    /**
     * Assigned once, at the end of init, to the BorderPane; callers place this node in whatever
     * container shows the dialog.
     */
    var root: Node
    private val comboBox: JFXComboBox<ActionData>

    init {
        var borderPane = BorderPane()
        borderPane.styleClass.add("update-status-dialog")
        borderPane.prefWidth = 450.0
        borderPane.prefHeight = 200.0

        val vBox = VBox()
        vBox.alignment = Pos.TOP_LEFT
        vBox.padding = EdgeInsets.all(24.0)
        var title = Label()
        title.text = R.string.update_status.text
        title.styleClass.add("title")
        val label = Label(R.string.asset_filter_status.text)
        label.style = """-fx-font-size: 12.0px;
-fx-text-fill: #616161;"""
        label.padding = EdgeInsets.only(top = 24.0)
        comboBox = JFXComboBox<ActionData>().apply {
            prefWidth = 200.0
            isLabelFloat = false
            // ActionCell renders every dropdown row, and the lambda ignores its ListView argument.
            cellFactory = Callback<ListView<ActionData>, ListCell<ActionData>> {
                ActionCell()
            }
            // Calling the factory with null gives the closed combo box the same rendering as the
            // dropdown rows; this works because the factory never reads its argument.
            buttonCell = cellFactory.call(null)
            items.addAll(availableBulkActions)
            // With an empty availableBulkActions nothing is selected and value stays null.
            selectionModel.selectFirst()
            padding = EdgeInsets.only(0.0)
            style = """-fx-font-size: 16.0px;
-jfx-focus-color: WHITE;
-jfx-unfocus-color: WHITE;"""
        }
        vBox.children.addAll(title, label, comboBox)
        borderPane.center = vBox

        val hBox = HBox().apply {
            alignment = Pos.CENTER_RIGHT
            padding = EdgeInsets.all(24.0)
            spacing = 12.0
        }
        val cancel = RaisedButton().apply {
            prefHeight = 36.0
            prefWidth = 75.0
            text = R.string.cancel.text
            setTextColor(Colors.grey[700])
            setOnAction {
                hideAction()
            }
        }
        val okBtn = RaisedButton().apply {
            prefHeight = 36.0
            prefWidth = 75.0
            setTextColor(Colors.white)
            background = Background(BackgroundFill(Colors.blue[600].fx, CornerRadii(5.0), Insets.EMPTY))
            text = R.string.ok.text
            setOnAction {
                // The dialog is hidden before the callback runs, so onActionSelected runs after
                // the page is dismissed; a null value skips the callback.
                hideAction()
                comboBox.value?.let { onActionSelected(it) }
            }
        }
        hBox.children.addAll(cancel, okBtn)
        borderPane.bottom = hBox
        root = borderPane
    }
}
