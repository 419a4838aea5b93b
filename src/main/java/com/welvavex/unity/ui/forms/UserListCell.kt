/*
 * Renders each user as a subhead-styled label. A still primary click first runs the hide action
 * and then the selection callback, and releasing the mouse clears the list selection.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListCell
import com.welvavex.unity.db.config.UserData

import javafx.scene.control.Label
import javafx.scene.input.MouseButton

class UserListCell(private val onUserSelected: (UserData) -> Unit,private val hideAction: () -> Unit) :JFXListCell<UserData>(){
    override fun updateItem(user: UserData?, empty: Boolean) {
        super.updateItem(user, empty)
        // Empty reused cells drop the label and click handler, so they cannot report a user they
        // no longer show.
        if (empty || user == null) {
            graphic = null
            onMouseClicked = null
        } else {
            text = ""
            val label = Label(user.displayName)
            label.styleClass.add("subhead")
            graphic = label

            setOnMouseClicked { event ->
                if (event.isStillSincePress) {
                    when (event.button) {
                        MouseButton.PRIMARY -> {
                            hideAction()
                            onUserSelected(user)
                        }
                        else -> {

                        }
                    }
                }
            }

            setOnMouseReleased {
                //unselect this so it can redisplay when clicked
                listView.selectionModel.select(-1)
            }
        }
    }
}
