/*
 * Builds a non-modal, bottom-animated alert that closes on overlay click and passes the metadata,
 * format and optional label straight to a PositionMetadataPage. The page's root is set as content
 * before onCreate runs, and onDestroy is tied to the close request.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.ui.utils.FxBaseAlert

import javafx.stage.Modality

class PositionMetadataDialog (
    positionMetaData: BasePositionMetaData,
    format : String,
    pageLabel : String?)
    : FxBaseAlert(NavigatorState.stage) {
    init {
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        setOverlayClose(true)

        val page = PositionMetadataPage(this, positionMetaData, format, pageLabel)
        setContent(page.root)
        page.onCreate()

        setOnCloseRequest {
            page.onDestroy()
        }
    }
}
