/*
 * Lays out a BorderPane 400 wide that shows position metadata: a title on top, one key/value row
 * per entry from TypePositionMetaData in the center, and a dismiss button at the bottom that
 * closes the owning dialog. The whole tree is built in init and exposed through root, so the
 * dialog can read root right after construction.
 */
package com.welvavex.unity.ui.receiver

import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.forms.attributetype.TypePositionMetaData

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Font

class PositionMetadataPage(
    private val dialog: PositionMetadataDialog,
    positionMetaData: BasePositionMetaData,
    format : String,
    pageLabel: String?
) {
    /**
     * Assigned as the last step of init, so it is set before the constructor returns.
     */
    lateinit var root: Node

    init {
        // Each entry is a map read below through its label and display_value keys, and the list
        // order sets the row order.
        val data = TypePositionMetaData.createPositionMetaDataListMap(positionMetaData, true, format)

        // build the ui
        val pane = BorderPane()
        pane.prefWidth = 400.0

        // top - title
        val label = Label().apply {
            // Null and empty both fall back to the string resource, so passing "" shows the
            // default title.
            text = if (pageLabel.isNullOrEmpty()) getText(R.string.gps_metadata) else pageLabel
            font = Font.font(24.0)
            padding = EdgeInsets.all(4.0)
        }
        BorderPane.setAlignment(label, Alignment.center)
        BorderPane.setMargin(label, EdgeInsets.symmetric(8.0))
        pane.top = label


        // center - a row for each one
        val box = VBox()
        BorderPane.setMargin(box, EdgeInsets.all(8.0))
        val nodes = data.map { item ->
            val row = HBox()
            // A missing key yields an empty string, so the row is still added rather than skipped.
            val key = item["label"] ?: ""
            val value = item["display_value"] ?: ""

            row.children.addAll(
                makeKeyLabel(key),
                makeValueLabel(value)
            )

            VBox.setMargin(row, EdgeInsets.all(6.0))
            row
        }
        box.children.addAll(nodes)
        pane.center = box

        // bottom - button
        val buttonRow = HBox()
        buttonRow.alignment = Alignment.center
        val button = RaisedButton().apply {
            setTextId(R.string.dismiss)
            padding = EdgeInsets.all(8.0)
            setOnAction {
                dialog.close()
            }
        }
        HBox.setMargin(button, EdgeInsets.all(8.0))
        buttonRow.children.addAll(
            button
        )
        pane.bottom = buttonRow

        // all done
        root = pane
    }

    fun onCreate() {

    }

    fun onDestroy() {

    }

    /**
     * Keys get a preferred width of 120 so they line up as a column across rows.
     */
    private fun makeKeyLabel(value: String): Node {
        val label = Label().apply {
            text = value
            // The !! requires the current theme to supply a text theme, and its subhead color is
            // used for both key and value text.
            val textTheme = Theme.of(BuildContext()).textTheme!!
            setTextColor(textTheme.subhead.color)
            alignment = Alignment.centerLeft
            prefWidth = 120.0
            maxWidth = Double.MAX_VALUE
            styleClass.add("form-cell-title")

        }
        return label
    }

    /**
     * Unlike the key label, no preferred width is set, so the value takes the rest of the row.
     */
    private fun makeValueLabel(value: String): Node {
        val label = Label().apply {
            text = value
            val textTheme = Theme.of(BuildContext()).textTheme!!
            setTextColor(textTheme.subhead.color)
            alignment = Alignment.centerLeft
            maxWidth = Double.MAX_VALUE
            styleClass.add("form-cell-title")

        }
        return label
    }
}
