/*
 * Builds a JavaFX dialog page for choosing a telemetry report time range, either with one of six
 * preset toggles or with separate start and end date and time pickers. The whole layout is built
 * in init, and root exposes the finished node. Picking a non-custom preset in OnPresetChanged
 * recomputes start and end from launchDateTime and writes them into the pickers. Editing a picker
 * works the other way: it rebuilds updatedStartDateTime or updatedEndDateTime, refreshes the range
 * label and calls updatePresetViewState, which selects the toggle whose hour count matches. The
 * header's close button calls hideAction, and its apply button calls onApply.
 */
package com.welvavex.unity.forms.webview

import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.TimePicker
import com.welvavex.experimental.framework.widgets.defaultColor
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.Node
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import org.joda.time.DateTime
import java.time.LocalDate
import kotlin.math.abs

/**
 * The constructor values seed the pickers and the initially selected toggle. startDateTime and
 * endDateTime are overwritten each time a non-custom preset is chosen, while picker edits go to
 * the updated* fields instead.
 */
class TelemetryReportTimeRangePage(
        var startDateTime: DateTime?,
        var endDateTime: DateTime?,
        var selectedPreset: Presets?,
        val onDateTimeUpdated: (start: DateTime?,
                                end: DateTime?,
                                preset: Presets?) -> Unit,
        val hideAction: () -> Unit
) {

    /**
     * Assigned as the last step of init, so it is set once construction returns; callers embed
     * this node to show the page.
     */
    var root: Node

    /**
     * Captured once at construction, so every preset measures back from the moment the page opened
     * rather than from when apply is pressed. The end picker listeners also compare the rebuilt
     * end against this instant.
     */
    val launchDateTime: DateTime? = DateTime.now()
    var dateRangeLabel: Label
    var datePresetToggleGroup: ToggleGroup
    /**
     * Stays null until a start picker listener or the start hiding handler rebuilds it from the
     * date and time pickers.
     */
    var updatedStartDateTime: DateTime? = null
    var updatedEndDateTime: DateTime? = null
    var minDate: LocalDate? = null
    var maxDate: LocalDate? = null
    /**
     * Holds the preset last chosen, either by the user through OnPresetChanged or by
     * updatePresetViewState when a duration matches a toggle.
     */
    var updatedPresetOffsetHours: Presets? = null
    /**
     * Set to true only when updatePresetViewState finds no preset for a duration. While it is
     * true, end picker changes skip the duration recalculation, so the custom toggle stays
     * selected.
     */
    var isCustomTabSelected: Boolean = false

    var startDatePicker: DatePicker
    /**
     * lateinit because the start date picker's listener reads it, and this picker is created after
     * that date picker.
     */
    lateinit var startTimePicker: TimePicker
    var endDatePicker: DatePicker
    lateinit var endTimePicker: TimePicker

    init {
        setInitialDateTime()

        val mainContainer = BorderPane().apply {
            prefWidth = 650.0
            prefHeight = 550.0

            // Header bar pinned to 48 px by setting its min, pref and max height alike, and raised
            // with a depth shadow.
            top = BorderPane().apply {
                style = "-fx-background-color: #005f9e;"
                minHeight = 48.0
                prefHeight = 48.0
                maxHeight = 48.0
                JFXDepthManager.setDepth(this, 1)

                left = HBox(8.0).apply {
                    alignment = Alignment.centerLeft
                    prefWidth = 100.0
                    // Closes through hideAction only; nothing picked here is applied or reported.
                    children.add(RaisedButton().apply {
                        graphic = Icon(Icons.close, "22", Colors.white)
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(left = 8.0))
                        setOnAction { hideAction() }
                    })
                }

                center = HBox().apply {
                    alignment = Alignment.center
                    children.add(Label().apply {
                        text = getText(R.string.time_range)
                        setTextColor(Colors.white)
                        alignment = Alignment.center
                        styleClass.add("title")
                    })
                }

                right = HBox(8.0).apply {
                    alignment = Alignment.centerRight
                    prefWidth = 100.0
                    // The only control in the header that commits the selection, through onApply.
                    children.add(RaisedButton().apply {
                        text = getText(R.string.apply)
                        setTextColor(Colors.white)
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(right = 8.0))
                        setOnAction { onApply() }
                    })
                }
            }

            // Body column holding, in order, the range label, the preset toggles and the From and
            // To rows; the separators between them are inserted after this list is built.
            center = VBox().apply {
                BorderPane.setAlignment(this, Alignment.centerLeft)

                children.addAll(
                        HBox().apply {
                            padding = EdgeInsets.only(top = 17.0, bottom = 20.0)
                            children.addAll(Label().apply {
                                // Stores the label in its field from inside apply, so the field is
                                // already set when setDateRangeLabelText runs on the following
                                // lines.
                                dateRangeLabel = this
                                graphic = Icon(Icons.date_range)
                                style = "-fx-text-fill: #363545; -fx-font-size: 16.0px;"
                                setDateRangeLabelText()
                            })
                        },

                        HBox(10.0).apply {
                            // One group is shared by all preset buttons, so at most one can be
                            // selected, and every selection change goes to OnPresetChanged.
                            datePresetToggleGroup = ToggleGroup().apply {
                                padding = EdgeInsets.only(top = 11.0, bottom = 13.0)
                                selectedToggleProperty().addListener(OnPresetChanged())
                            }

                            // Button order follows the Presets enum. Each button's userData is its
                            // preset, which both OnPresetChanged and updatePresetViewState use to
                            // tell the buttons apart.
                            children.addAll(
                                    createPresetToggleButton(getText(R.string.time_range_last_3_hours),
                                                             Presets.LAST_3_HOURS),
                                    createPresetToggleButton(getText(R.string.time_range_last_24_hours),
                                                             Presets.LAST_24_HOURS),
                                    createPresetToggleButton(getText(R.string.time_range_last_3_days),
                                                             Presets.LAST_3_DAYS),
                                    createPresetToggleButton(getText(R.string.time_range_last_7_days),
                                                             Presets.LAST_7_DAYS),
                                    createPresetToggleButton(getText(R.string.time_range_last_14_days),
                                                             Presets.LAST_14_DAYS),
                                    createPresetToggleButton(getText(R.string.time_range_custom_short),
                                                             Presets.CUSTOM)
                            )
                        },

                        BorderPane().apply {
                            styleClass.add("form-cell")
                            prefHeight = 50.0
                            padding = EdgeInsets.only(top = 24.0)

                            top = Label().apply {
                                text = "${getText(R.string.time_range_from)}:"
                                styleClass.add("date-filter-label")
                            }

                            center = BorderPane().apply {
                                maxWidth = 650.0

                                left = DatePicker().apply {
                                    startDatePicker = this
                                    maxWidth = 140.0

                                    styleClass.add("form-cell-value")
                                    defaultColor = Colors.blue[500].fx
                                    // Both start pickers begin from the constructor's
                                    // startDateTime and stay empty when it is null.
                                    value = startDateTime?.toLocalDateTimePair()?.localDate
                                    setMinMaxDate()
                                    dayCellFactory = startDateDayCellFactory()
                                    // A new date is combined with the current time picker value,
                                    // placed in the system default zone, and converted through
                                    // Instant and Date into a Joda DateTime. A local time that
                                    // falls in a daylight saving gap is moved later by the length
                                    // of the gap. After that, the label and the preset selection
                                    // are refreshed from the new duration.
                                    valueProperty().addListener { _, _, newValue ->
                                        updatedStartDateTime = DateTime(Date.from(
                                                LocalDateTime.of(newValue,
                                                                 startTimePicker.value)
                                                    .atZone(ZoneId.systemDefault()).toInstant()))
                                        setDateRangeLabelText(updatedStartDateTime)
                                        val durationHours = getDuration(toDateTime = updatedStartDateTime).standardHours
                                        updatePresetViewState(durationHours)
                                    }
                                }

                                right = TimePicker().apply {
                                    startTimePicker = this
                                    maxWidth = 120.0

                                    styleClass.add("form-cell-value")
                                    defaultColor = Colors.blue[500].fx
                                    value = startDateTime?.toLocalDateTimePair()?.localTime
                                    // Changes made while the time popup is open are ignored, so
                                    // scrolling through values does not reselect presets at every
                                    // step. The hiding handler applies the final value once the
                                    // popup closes.
                                    valueProperty().addListener { _, _, newValue ->
                                        if (!startTimePicker.isShowing) {
                                            updatedStartDateTime = DateTime(Date.from(
                                                    LocalDateTime.of(startDatePicker.value,
                                                                     newValue).atZone(ZoneId.systemDefault())
                                                        .toInstant()))
                                            setDateRangeLabelText(updatedStartDateTime)
                                            val durationHours = getDuration(toDateTime = updatedStartDateTime).standardHours
                                            updatePresetViewState(durationHours)
                                        }
                                    }

                                    setOnHiding {
                                        // Applies the picked time once the popup closes
                                        if (startDatePicker.value != null && startTimePicker.value != null) {
                                            // Runs only when both start pickers hold a value; if
                                            // either is empty, the stored start and the label stay
                                            // as they were.
                                            updatedStartDateTime = DateTime(Date.from(
                                                    LocalDateTime.of(startDatePicker.value,
                                                                     startTimePicker.value)
                                                        .atZone(ZoneId.systemDefault()).toInstant()))
                                            setDateRangeLabelText(updatedStartDateTime)
                                            val durationHours = getDuration(toDateTime = updatedStartDateTime).standardHours
                                            updatePresetViewState(durationHours)
                                        }
                                    }
                                }
                            }
                        },

                        BorderPane().apply {
                            styleClass.add("form-cell")
                            prefHeight = 50.0
                            padding = EdgeInsets.only(top = 24.0)

                            top = Label().apply {
                                text = "${getText(R.string.time_range_to)}:"
                                styleClass.add("date-filter-label")
                            }
                            center = BorderPane().apply {
                                maxWidth = 650.0

                                left = DatePicker().apply {
                                    endDatePicker = this
                                    maxWidth = 140.0

                                    styleClass.add("form-cell-value")
                                    defaultColor = Colors.blue[500].fx
                                    value = endDateTime?.toLocalDateTimePair()?.localDate
                                    setMinMaxDate()
                                    dayCellFactory = endDateDayCellFactory()
                                    // Uses the same conversion as the start date, but passes the
                                    // end to the label through a named argument. Preset
                                    // recalculation is skipped when the rebuilt end equals
                                    // launchDateTime or when the custom toggle is active, so
                                    // writing a preset's own end back into these pickers does not
                                    // re-run preset matching.
                                    valueProperty().addListener { _, _, newValue ->
                                        updatedEndDateTime = DateTime(Date.from(
                                                LocalDateTime.of(newValue,
                                                                 endTimePicker.value)
                                                    .atZone(ZoneId.systemDefault()).toInstant()))
                                        setDateRangeLabelText(modifiedEndDateTime = updatedEndDateTime)
                                        if (updatedEndDateTime != launchDateTime && !isCustomTabSelected) {
                                            val durationHours = getDuration(toDateTime = updatedEndDateTime).standardHours
                                            updatePresetViewState(durationHours)
                                        }
                                    }
                                }

                                right = TimePicker().apply {
                                    endTimePicker = this
                                    maxWidth = 120.0
                                    styleClass.add("form-cell-value")
                                    defaultColor = Colors.blue[500].fx
                                    value = endDateTime?.toLocalDateTimePair()?.localTime
                                    // Like the start time picker, this ignores changes while the
                                    // popup is showing and leaves the final value to the hiding
                                    // handler below.
                                    valueProperty().addListener { _, _, newValue ->
                                        if (!endTimePicker.isShowing) {
                                            updatedEndDateTime = DateTime(Date.from(
                                                    LocalDateTime.of(endDatePicker.value,
                                                                     newValue).atZone(ZoneId.systemDefault())
                                                        .toInstant()))
                                            setDateRangeLabelText(modifiedEndDateTime = updatedEndDateTime)
                                            if (updatedEndDateTime != launchDateTime && !isCustomTabSelected) {
                                                val durationHours = getDuration(toDateTime = updatedEndDateTime).standardHours
                                                updatePresetViewState(durationHours)
                                            }
                                        }
                                    }
                                    setOnHiding {
                                        // Applies the picked time once the popup closes
                                        if (endDatePicker.value != null && endTimePicker.value != null) {
                                            // Runs only when both end pickers hold a value, and
                                            // then applies the same launchDateTime and custom-flag
                                            // check as the other end listeners.
                                            updatedEndDateTime = DateTime(Date.from(
                                                    LocalDateTime.of(endDatePicker.value,
                                                                     endTimePicker.value)
                                                        .atZone(ZoneId.systemDefault()).toInstant()))
                                            setDateRangeLabelText(modifiedEndDateTime = updatedEndDateTime)
                                            if (updatedEndDateTime != launchDateTime && !isCustomTabSelected) {
                                                val durationHours = getDuration(toDateTime = updatedEndDateTime).standardHours
                                                updatePresetViewState(durationHours)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                )
                // Worked insertion: the four rows sit at indices 0 to 3. Inserting at 1 puts a
                // separator after the label and shifts the rest, 3 then falls after the toggles
                // and 5 after From, and 7, equal to the list size at that point, appends a final
                // separator after To.
                children.add(1, Separator())
                children.add(3, Separator())
                children.add(5, Separator())
                children.add(7, Separator())
                padding = EdgeInsets.symmetric(horizontal = 16.0)
            }
        }
        root = mainContainer
    }

    /**
     * Maps an hour count to a preset by reverse lookup in mapOfPresets on its absolute value, so
     * the sign of the duration does not matter. For example, 72 or -72 selects LAST_3_DAYS. 100
     * matches nothing, so CUSTOM is chosen and isCustomTabSelected becomes true. 0 matches
     * CUSTOM's own entry, so CUSTOM is chosen but the flag is cleared.
     */
    private fun updatePresetViewState(presetValue: Long) {
        this.setMinMaxDate()
        val selectedPreset =
                mapOfPresets.filterValues { it == abs(presetValue.toInt()) }.keys.let { presets ->
                    if (presets.isNotEmpty()) {
                        isCustomTabSelected = false
                        presets.first()
                    } else {
                        isCustomTabSelected = true
                        Presets.CUSTOM
                    }
                }
        // Selects only the toggle whose userData equals the chosen preset, and the group deselects
        // the others. If the selection actually changes, OnPresetChanged fires as well.
        // updatedPresetOffsetHours is set only when a matching toggle exists.
        datePresetToggleGroup.toggles.forEach {
            if (selectedPreset == it.userData) {
                it.isSelected = true
                updatedPresetOffsetHours = selectedPreset
            }
        }
    }

    /**
     * Listens to the group's selected toggle. The group reports a null toggle when the user clicks
     * the already selected button, so the old toggle is selected again to keep one preset active.
     */
    inner class OnPresetChanged : ChangeListener<Toggle> {

        override fun changed(observable: ObservableValue<out Toggle>,
                             oldToggle: Toggle?,
                             newToggle: Toggle?) {

            // Disallow the deselecting of a Toggle radio button
            if (newToggle == null && oldToggle != null) {
                oldToggle.isSelected = true
            }

            // Acts only on a selected toggle that carries a preset. CUSTOM just records the choice
            // and leaves the pickers alone. Other presets set the end to launchDateTime and the
            // start to that end minus the preset hours, so LAST_3_DAYS with a launch at 10:00 on
            // the 10th gives a start of 10:00 on the 7th.
            if (newToggle != null && newToggle.isSelected && newToggle.userData != null) {
                val selectedPreset = newToggle.userData as Presets
                updatedPresetOffsetHours = selectedPreset
                this@TelemetryReportTimeRangePage.setMinMaxDate()
                if (selectedPreset != Presets.CUSTOM) {
                    val duration = mapOfPresets[selectedPreset]
                    if (duration != 0) {
                        endDateTime = launchDateTime
                        startDateTime = endDateTime!!.minusHours(duration!!)
                    }

                    // Writing these values fires the picker listeners for each value that actually
                    // changes. Those listeners rebuild updatedStartDateTime and updatedEndDateTime
                    // and refresh the label, so the updated fields follow the preset.
                    startDatePicker.value = startDateTime?.toLocalDateTimePair()?.localDate
                    startTimePicker.value = startDateTime?.toLocalDateTimePair()?.localTime
                    endDatePicker.value = endDateTime?.toLocalDateTimePair()?.localDate
                    endTimePicker.value = endDateTime?.toLocalDateTimePair()?.localTime
                }
            }
        }
    }

    /**
     * Joins the button to the shared group before selecting it, so the group rather than the lone
     * button holds the selection. The button for the constructor's selectedPreset starts selected,
     * and a null selectedPreset leaves every button unselected.
     */
    private fun createPresetToggleButton(buttonText: String, preset: Presets) =
            ToggleButton(buttonText).apply {
                // Allows for a label to appear as a clickable button that displays a visual
                // indicator if
                // it's active or not.
                this.toggleGroup = datePresetToggleGroup

                // Select the toggle button of the chosen preset.
                isSelected = preset == selectedPreset

                styleClass.add("toggle-button-date-preset")
                userData = preset
            }

    /**
     * Hours for each preset, with CUSTOM mapped to 0. The values must stay distinct for
     * updatePresetViewState's reverse lookup, which otherwise takes the first match in declaration
     * order.
     */
    companion object {
        val mapOfPresets = mapOf(Presets.LAST_3_HOURS to 3,
                                 Presets.LAST_24_HOURS to 24,
                                 Presets.LAST_3_DAYS to 72,
                                 Presets.LAST_7_DAYS to 168,
                                 Presets.LAST_14_DAYS to 336,
                                 Presets.CUSTOM to 0)
    }

    /**
     * The declaration order matches the order of the toggle buttons, and each constant serves as
     * the userData of exactly one button.
     */
    enum class Presets {
        LAST_3_HOURS, LAST_24_HOURS, LAST_3_DAYS, LAST_7_DAYS, LAST_14_DAYS, CUSTOM
    }
}
