/*
 * Opens a non-modal alert over the navigator's stage that slides in from the bottom and closes on
 * an overlay click, showing a ReceiverListPage. Choosing a device saves a Device record with its
 * address, name and the current time. If a positioning configuration is active, it also links that
 * address to it. It then queues a refresh of the shared receiver list, closes the dialog and
 * resets the global location listener.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.common.location.PositioningConfigUtils
import com.welvavex.common.model.location.Device
import com.welvavex.common.model.location.PositioningConfigDevice
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.location.FxGlobalLocationListener
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.control.DialogEvent
import javafx.stage.Modality
import java.util.Date

class ReceiverListDialog : JFXAlert<Void>(NavigatorState.stage) {

    init {
        val context = this
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = true
        val page = ReceiverListPage(this) { device ->
            Device(device.address, device.name, Date()).save()
            // let skips the link when no positioning configuration is set.
            PositioningConfigUtils.getInstance().positioningConfig?.let {
                PositioningConfigDevice(device.address, it.id).save()
            }
            // runLater defers the refresh to a later pass of the JavaFX thread, after this handler
            // returns.
            Platform.runLater {
                ReceiverListPage.receiverList.refresh()
            }
            context.close()
            FxGlobalLocationListener.getInstance(true).reset(null)
        }
        setContent(page.root)
        page.onCreate()
        onCloseRequest = EventHandler<DialogEvent> { page.onDestroy() }
    }
}
