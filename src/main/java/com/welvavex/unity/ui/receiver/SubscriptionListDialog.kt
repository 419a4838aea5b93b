/*
 * Opens a non-modal alert, owned by the navigator's stage, that hosts a SubscriptionListPage. The
 * page gets hide so it can close the dialog, and clicking the overlay also closes it.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import javafx.stage.Modality
import javafx.stage.Window

class SubscriptionListDialog : JFXAlert<Void>(NavigatorState.stage as Window?) {

    init {
        val page: SubscriptionListPage = SubscriptionListPage(this::hide);
        this.setContent(page.buildNode(BuildContext()));
        // Runs after setContent, so the page's node already exists when onCreate starts.
        page.onCreate();

        this.initModality(Modality.NONE);
        this.animation = JFXAlertAnimation.BOTTOM_ANIMATION;
        this.isOverlayClose = true;
    }

}
