/*
 * Builds a fixed-width panel with a title, a scrollable list of users and a dismiss button. All
 * widgets are created once in the initializer. The caller places root on screen and can reach the
 * list through listView.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.db.config.UserData
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.text.Font

class UserListPage(
    private val title: String,
    private val users: List<UserData>,
    private val onUserSelected: (UserData) -> Unit,
    private val hideAction: () -> Unit
) {

    var root: Node
    var listView: JFXListView<UserData>

    init {
        root = BorderPane().apply {
            prefWidth = 400.0

            val titleView = Label().apply {
                text = title
                font = Font.font(24.0)
                padding = EdgeInsets.all(4.0)

                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
            }

            top = titleView

            listView = JFXListView<UserData>()
            listView.prefHeight = 400.0
            // Every cell the list creates gets the same selection and hide callbacks, so the
            // caller decides what a click does.
            listView.setCellFactory {
                UserListCell(onUserSelected, hideAction)
            }

            // setAll copies the users in once, so later changes to the users list are not shown in
            // the view.
            listView.getItems().setAll(users)
            center = listView

            val bottom = HBox()
            bottom.alignment = Alignment.center

            bottom.children += RaisedButton().apply {
                setTextId(R.string.dismiss)
                padding = EdgeInsets.all(8.0)
                // The dismiss button only calls hideAction and leaves closing the page to the
                // caller.
                setOnAction{
                    hideAction()
                }
                HBox.setMargin(this, EdgeInsets.all(8.0))
            }

            setBottom(bottom)

        }
    }
}
