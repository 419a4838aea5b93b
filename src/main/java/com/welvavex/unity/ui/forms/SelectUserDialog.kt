/*
 * Shows a non-modal user-picking alert over the navigator stage and turns the chosen user into an
 * event. The static show() builds the alert on the JavaFX thread. The alert hosts a UserListPage,
 * and its selection callback posts to the default EventBus: a UserSelectedEvent for Normal, or a
 * SignatureUserSelectedEvent for Signature.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.forms.events.SignatureUserSelectedEvent
import com.welvavex.unity.forms.events.UserSelectedEvent
import com.welvavex.unity.ui.utils.FxBaseAlert

import javafx.application.Platform
import javafx.stage.Modality

import org.greenrobot.eventbus.EventBus

class SelectUserDialog(selectType: SelectType, title: String, users: List<UserData>, onUserSelected: (UserData) -> Unit) :
    FxBaseAlert(NavigatorState.stage) {

    enum class SelectType  {
        Normal,Signature
    }

    init {
        // The hide lambda lets the list page close this alert once a user is picked.
        val userListPage = UserListPage(title, users, onUserSelected) { hide() }
        setContent(userListPage.root)
        initModality(Modality.NONE)
        setAnimation(JFXAlertAnimation.BOTTOM_ANIMATION)
        // Clicking the overlay outside the content also dismisses the alert.
        isOverlayClose = true
    }

    companion object {

        /**
         * Shows the dialog on the FX thread
         */
        @JvmStatic
        fun show( selectType: SelectType, title: String,  users: List<UserData>) {
            // show dialog on in the FX thread
            Platform.runLater {
                // Built inside runLater, so show() can be called from any thread.
                val dialog =
                    SelectUserDialog(selectType,title, users) { user: UserData ->
                         if(selectType == SelectType.Normal )
                             EventBus.getDefault().post(UserSelectedEvent(user))
                        else if(selectType == SelectType.Signature )
                            EventBus.getDefault().post(SignatureUserSelectedEvent(user))
                    }
                 dialog.show()
            }
        }
    }

}
