package com.welvavex.unity.forms.webview

import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.forms.utils.FxDateUtils
import com.welvavex.unity.ui.settings.alerts.InfoAlert
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import javafx.scene.control.DateCell
import javafx.scene.control.DatePicker
import javafx.util.Callback
import org.joda.time.DateTime
import org.joda.time.Duration

/**
 * Extension function for [TelemetryReportTimeRangePage] to set the initial date and time for the time range selection.
 *
 * The function checks various scenarios based on the `mapOfPresets` and adjusts the start and end date times accordingly.
 * It also updates the minimum and maximum date, and whether the custom tab is selected.
 *
 * Logic:
 * - If the offset hours of the selected preset are not 0, the function calculates the initial date time based on the launch date time and the preset offset hours.
 * - If the selected preset is "Custom", the custom tab is marked as selected.
 */
fun TelemetryReportTimeRangePage.setInitialDateTime() {
    // Presets with a zero offset keep the start and end passed in. Any other preset replaces them
    // with a window ending at launch, e.g. offset 24 with launch at 10:00 on the 5th gives a start
    // of 10:00 on the 4th.
    val presetOffsetHours = TelemetryReportTimeRangePage.mapOfPresets[selectedPreset]
    if (presetOffsetHours != 0) {
        endDateTime = launchDateTime
        startDateTime = endDateTime?.minusHours(presetOffsetHours!!)
        // setMinMaxDate reads endDateTime, so it has to run after the range is set above.
        setMinMaxDate()
    }
    // This is set whether or not the range was recomputed.
    isCustomTabSelected = selectedPreset == TelemetryReportTimeRangePage.Presets.CUSTOM
}

/**
 * Extension function for [TelemetryReportTimeRangePage] to update the text displayed on the
 * date range label based on the provided start and end [DateTime]s.
 *
 * This function formats the given dates using [FxDateUtils] and sets the label's text
 * to the formatted date and time. If either start or end date is null, the label text is set to an empty string.
 *
 * @param modifiedStartDateTime Optional [DateTime] representing the start of the date range.
 * Defaults to the value of [startDateTime].
 * @param modifiedEndDateTime Optional [DateTime] representing the end of the date range.
 * Defaults to the value of [endDateTime].
 */
fun TelemetryReportTimeRangePage.setDateRangeLabelText(modifiedStartDateTime: DateTime? = startDateTime,
                                                       modifiedEndDateTime: DateTime? = endDateTime) {
    // Both ends are required, so a half-set range shows an empty label instead of a lone dash.
    dateRangeLabel.text =
        if (modifiedStartDateTime != null && modifiedEndDateTime != null) {
            "${FxDateUtils().formatDateAndTime(modifiedStartDateTime.toDate())} - ${FxDateUtils().formatDateAndTime(modifiedEndDateTime.toDate())}"
        } else {
            ""
        }
}

/**
 * Extension function for [TelemetryReportTimeRangePage] to set the minimum and maximum dates
 * based on the selected date range and custom tab selection.
 *
 * This function sets the maximum date to the `localDate` of the launch date time.
 * If the preset is set to Custom, the minimum date is set as start of time otherwise
 * it's calculated by subtracting the selected preset from the end date.
 */
fun TelemetryReportTimeRangePage.setMinMaxDate() {
    // The launch day, taken in the system default zone, is the last day that can be picked.
    maxDate = launchDateTime?.toLocalDateTimePair()?.localDate
    // The initial preset is used only until a preset has been chosen. After that,
    // updatedPresetOffsetHours wins.
    if (updatedPresetOffsetHours == null) {
        updatedPresetOffsetHours = selectedPreset
    }
    // Custom leaves the lower bound open. Other presets bound it at the day the window starts,
    // e.g. an end of 02:00 on the 5th minus 48 hours gives the 3rd. endDateTime must be set and
    // the preset must be in mapOfPresets, or the !! throws.
    minDate = if (updatedPresetOffsetHours == TelemetryReportTimeRangePage.Presets.CUSTOM) {
        LocalDate.MIN
    } else {
        endDateTime?.minusHours(TelemetryReportTimeRangePage.mapOfPresets[updatedPresetOffsetHours]!!)!!.toLocalDateTimePair().localDate
    }
}

/**
 * Extension function for [TelemetryReportTimeRangePage] to create a [Callback] to control the
 * selectable range of dates in the end date picker. Dates before [minDate] or after [maxDate] are disabled.
 *
 * @return A [Callback] for configuring the end date picker.
 */
fun TelemetryReportTimeRangePage.endDateDayCellFactory(): Callback<DatePicker, DateCell>? =
    Callback { _: DatePicker? ->
        object : DateCell() {
            // Days outside minDate..maxDate are disabled. Both bounds are inclusive, so the bound
            // days themselves stay selectable.
            override fun updateItem(item: LocalDate, empty: Boolean) {
                super.updateItem(item, empty)
                if (item.isBefore(minDate)) {
                    isDisable = true
                } else if (item.isAfter(maxDate)) {
                    isDisable = true
                }
            }
        }
    }

/**
 * Extension function for [TelemetryReportTimeRangePage] to create a [Callback] for configuring
 * the start date picker. Disables dates before the minimum possible date or after [maxDate].
 *
 * @return A [Callback] for configuring the start date picker.
 */
fun TelemetryReportTimeRangePage.startDateDayCellFactory(): Callback<DatePicker, DateCell>? =
    Callback { _: DatePicker? ->
        object : DateCell() {
            override fun updateItem(item: LocalDate, empty: Boolean) {
                super.updateItem(item, empty)
                // No date is before LocalDate.MIN, so the start picker is limited only by maxDate.
                if (item.isBefore(LocalDate.MIN)) {
                    isDisable = true
                } else if (item.isAfter(maxDate)) {
                    isDisable = true
                }
            }
        }
    }

/**
 * Extension function for [TelemetryReportTimeRangePage] to calculate the [Duration] between
 * two [DateTime] values. If [fromDateTime] is omitted, the [launchDateTime] is used as the start.
 *
 * @param fromDateTime The starting [DateTime], defaults to [launchDateTime].
 * @param toDateTime The ending [DateTime].
 * @return The [Duration] between the two date times.
 */
fun TelemetryReportTimeRangePage.getDuration(
    fromDateTime: DateTime? = launchDateTime,
    toDateTime: DateTime?
): Duration =
    Duration(fromDateTime, toDateTime)

/**
 * Converts the [DateTime] instance into a [DateTimePair] containing the corresponding
 * [LocalDate] and [LocalTime] based on the system's default time zone.
 *
 * This function is useful when you need to work with date and time separately,
 * but still want to convert it from `DateTime` (commonly used in Joda-Time).
 *
 * @receiver DateTime The `DateTime` instance to convert.
 * @return A `DateTimePair` containing the `LocalDate` and `LocalTime` derived from the `DateTime`.
 */
fun DateTime.toLocalDateTimePair(): DateTimePair<LocalDate, LocalTime> {
    // Date and time come from the same instant in the same zone, so they stay consistent. A
    // different zone can move the date across midnight.
    val localDate = Instant.ofEpochMilli(this.millis)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
    val localTime = Instant.ofEpochMilli(this.millis)
        .atZone(ZoneId.systemDefault())
        .toLocalTime()
    return DateTimePair(localDate, localTime)
}

/**
 * Updates the selected date and time range from the date and time pickers when the apply action is triggered.
 *
 * The function validates the selected date range. If the date range is invalid, an alert is displayed informing
 * the user of the issue. If the range is valid, the selected start and end date times are passed to the
 * `onDateTimeUpdated` callback, and the page is hidden.
 */
fun TelemetryReportTimeRangePage.onApply() {
    // Each pair of picker values is read in the system default zone. A missing date or time
    // leaves the value null, which the validation below rejects.
    updatedStartDateTime = if (startDatePicker.value == null || startTimePicker.value == null) null else
        DateTime(
            Date.from(
                LocalDateTime.of(
                    startDatePicker.value,
                    startTimePicker.value
                ).atZone(ZoneId.systemDefault()).toInstant()
            )
        )
    updatedEndDateTime = if (endDatePicker.value == null || endTimePicker.value == null) null else
        DateTime(
            Date.from(
                LocalDateTime.of(
                    endDatePicker.value,
                    endTimePicker.value
                ).atZone(ZoneId.systemDefault()).toInstant()
            )
        )
    // Only an end before the start is rejected, so equal start and end pass.
    if (isDateRangeInvalid()) {
        val alert =
            InfoAlert(
                title = getText(R.string.date_filter_alert_title),
                message = getText(R.string.date_filter_alert_message),
                okLabel = getText(R.string.date_filter_alert_ok)
            )
        alert.show()
    } else {
        // The callback sees only a validated range. updatedPresetOffsetHours must already be set,
        // e.g. by setMinMaxDate.
        onDateTimeUpdated(updatedStartDateTime!!, updatedEndDateTime!!, updatedPresetOffsetHours!!)
        // On an invalid range the page stays open behind the alert.
        hideAction()
    }
}

/**
 * Validates whether the updated start and end date times form a valid date range.
 *
 * The range is invalid if either date time is missing or the updated end date time is before
 * the updated start date time.
 *
 * @return `true` if the date range is invalid, `false` otherwise.
 */
fun TelemetryReportTimeRangePage.isDateRangeInvalid() =
    updatedStartDateTime == null || updatedEndDateTime == null || updatedEndDateTime!!.isBefore(
        updatedStartDateTime
    )
