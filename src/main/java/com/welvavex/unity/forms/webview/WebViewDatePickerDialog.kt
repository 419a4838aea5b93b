package com.welvavex.unity.forms.webview

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.stage.Modality
import org.joda.time.DateTime

/**
 * A dialog for selecting a date range in a WebView context, extending [FxBaseAlert].
 *
 * This dialog displays a date-time selection page where users can specify a start and end date/time for the telemetry report.
 * It initializes with optional start and end date-time values, a preset offset, and a callback to handle the updated date-time range.
 *
 * @param startDateTime The initial start date-time of the range.
 * @param endDateTime The initial end date-time of the range.
 * @param presetOffsetHours The initial preset offset for selecting predefined date ranges.
 * @param onTimeRangeUpdated Callback invoked when the user updates the date-time range.
 *                           Receives the new start date-time, end date-time, and preset offset as parameters.
 */
class WebViewDatePickerDialog(
    startDateTime: DateTime?,
    endDateTime: DateTime?,
    presetOffsetHours: TelemetryReportTimeRangePage.Presets,
    onTimeRangeUpdated: (DateTime, DateTime, TelemetryReportTimeRangePage.Presets) -> Unit,
) : FxBaseAlert(NavigatorState.stage) {

    init {

        // this::hide becomes the page's hide action, so a valid apply closes this dialog.
        val telemetryReportTimeRangePage = TelemetryReportTimeRangePage(
            startDateTime,
            endDateTime,
            presetOffsetHours,
            { start, end, preset -> onTimeRangeUpdated(start!!, end!!, preset!!) },
            this::hide
        )

        setContent(telemetryReportTimeRangePage.root)
        // With Modality.NONE, other windows stay usable while the dialog is shown.
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        // Clicking outside the dialog does not dismiss it, so the range is only left through the
        // page's own actions.
        isOverlayClose = false

    }
}
