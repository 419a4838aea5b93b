/*
 * Builds a JavaFX page that edits the date range of a FilterOption in place and lets the user
 * leave only when that range is not inverted. The filter kind is never stored: makeDateFilterItem
 * derives it from which of fromDate and toDate are null, and updateUIFromDateFilter relabels,
 * fills and shows or hides the two date rows to match. Each user action (a popover choice or
 * either date picker) writes straight into filterOption, then derives the kind again and refreshes
 * the view, so the option and the form stay in step. Back runs onFilterUpdated and then hideAction
 * only after that range check passes.
 */
package com.welvavex.unity.ui.filter.date

import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.date
import com.welvavex.experimental.framework.widgets.defaultColor
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.isHidden
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.R
import com.welvavex.unity.json.config.formdefinition.FilterOption
import com.welvavex.unity.ui.settings.alerts.InfoAlert
import java.util.Calendar
import java.util.Date
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/**
 * Page presented when the user edits a date [FilterOption].  The page lets the user choose the kind of
 * date filter (none, before, between, from) and pick the dates it uses.
 *
 * @param filterOption The [FilterOption] being edited
 * @param onFilterUpdated Callback executed when the user confirms a valid date filter
 * @param hideAction Callback executed when the page needs to be dismissed
 */
class DateFilterPage (private val filterOption: FilterOption,
                      private val onFilterUpdated: () -> Unit,
                      private val hideAction: () -> Unit) {

    /**
     * Top-level node for callers to embed; assigned once in init as a border pane with a
     * fixed-height header bar on top and the filter form in its center.
     */
    var root: Node

    /**
     * Text colors for the row 3 picker, chosen by updateStateBetween: errorColor while the end
     * date is not after the start date, normalColor otherwise.
     */
    private val normalColor = Colors.blue.fx
    private val errorColor = Colors.red.fx

    /**
     * Assigned while init builds the form; every updateState method writes to these, so none of
     * them may run before the form exists.
     */
    private lateinit var popoverLabel: Label
    private lateinit var popoverMenuButton: JFXButton

    /**
     * Row 2 holds whichever date the current kind needs first: toDate for BEFORE, and fromDate for
     * BETWEEN and FROM. Its label, picker and pane are always hidden or shown together.
     */
    private lateinit var row2Label: Label
    private lateinit var row2DatePicker: DatePicker
    private lateinit var row2BorderPane: BorderPane

    /**
     * Row 3 is shown only for BETWEEN, where it edits toDate.
     */
    private lateinit var row3Label: Label
    private lateinit var row3DatePicker: DatePicker
    private lateinit var row3BorderPane: BorderPane

    /**
     * Header sections; rightRow never gets children, but its preferred width matches leftRow's.
     */
    private val leftRow = HBox()
    private val centerRow = HBox()
    private val rightRow = HBox()

    init {
        root = BorderPane().apply {
            prefWidth = 550.0
            prefHeight = 500.0

            BorderPane().apply {
                minHeight = 48.0
                prefHeight = 48.0
                maxHeight = 48.0
                JFXDepthManager.setDepth(this, 1)

                leftRow.apply {
                    backgroundColor = Colors.grey.get(200)
                    alignment = Alignment.centerLeft
                    spacing = 8.0
                    prefWidth = 100.0
                    BorderPane.setMargin(this, EdgeInsets.only(0.0))

                    val buttonDone = RaisedButton().apply {
                        text = getText(R.string.back)
                        textColor = Colors.blue.get(500)
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(8.0))
                        // Back does not dismiss the page directly; onDone checks the date range
                        // first.
                        onAction = EventHandler { onDone() }
                    }
                    leftRow.children.add(buttonDone)
                }
                left = leftRow

                centerRow.apply {
                    backgroundColor = Colors.grey.get(200)
                    alignment = Alignment.center

                    val titleText = Label().apply {
                        text = filterOption.displayName
                        textColor = Colors.black
                        alignment = Alignment.center
                        styleClass.add("title")
                    }
                    children.add(titleText)
                }
                center = centerRow

                rightRow.apply {
                    backgroundColor = Colors.grey.get(200)
                    alignment = Alignment.centerRight
                    spacing = 8.0
                    prefWidth = 100.0
                    BorderPane.setMargin(this, EdgeInsets.only(right = 0.0))
                }
                right = rightRow
            }.also { top = it }

            VBox().apply {

                val row1 = BorderPane().apply {
                    prefHeight = 50.0
                    styleClass.add("form-cell")
                    popoverLabel = Label().apply {
                        text = getText(R.string.date_filter_date_range)
                        styleClass.add("date-filter-label")
                        BorderPane.setAlignment(this, Alignment.center)
                    }
                    left = popoverLabel
                    popoverMenuButton = RaisedButton().apply {
                        textColor = Colors.blue.get(500)
                        styleClass.add("date-filter-label")
                        text = getText(R.string.date_filter_none)
                        BorderPane.setAlignment(this, Alignment.center)
                        // Inside the button's apply block, this@apply is the button itself, so the
                        // popup is anchored to it.
                        onAction = EventHandler { onShowDateFilterPopover(this@apply) }
                    }
                    right = popoverMenuButton
                }

                row2BorderPane = BorderPane().apply {
                    prefHeight = 50.0
                    styleClass.add("form-cell")

                    row2Label = Label().apply {
                        text = getText(R.string.date_filter_date_from)
                        styleClass.add("date-filter-label")
                        BorderPane.setAlignment(this, Alignment.center)
                    }
                    left = row2Label

                    row2DatePicker = DatePicker().apply {
                        maxWidth = 120.0
                        styleClass.add("form-cell-value")
                        styleClass.add("date-filter-label")
                        defaultColor = Colors.blue.get(500).fx
                        // Each change of the picked value is written into filterOption through
                        // onRow2DateSelected.
                        valueProperty().addListener { _, _, _ -> onRow2DateSelected() }
                        BorderPane.setAlignment(this, Alignment.center)
                    }
                    right = row2DatePicker
                }

                row3BorderPane = BorderPane().apply {
                    prefHeight = 50.0
                    styleClass.add("form-cell")

                    row3Label = Label().apply {
                        text = getText(R.string.date_filter_date_to)
                        styleClass.add("date-filter-label")
                        BorderPane.setAlignment(this, Alignment.center)
                    }
                    left = row3Label

                    row3DatePicker = DatePicker().apply {
                        maxWidth = 120.0
                        styleClass.add("form-cell-value")
                        styleClass.add("date-filter-label")
                        defaultColor = Colors.blue.get(500).fx
                        // Each change here is stored as toDate through onRow3DateSelected.
                        valueProperty().addListener { _, _, _ -> onRow3DateSelected() }
                        BorderPane.setAlignment(this, Alignment.center)
                    }
                    right = row3DatePicker
                }

                children.addAll(row1,
                    row2BorderPane,
                    row3BorderPane
                )

                padding = EdgeInsets.symmetric(vertical = 16.0)

            }.also { center = it }

        }

        // Must run after all lateinit rows above are assigned; it sets the starting labels,
        // visibility and picker values from the dates the option already holds.
        updateUIFromDateFilter(filterOption.makeDateFilterItem())
    }

    /**
     * Because edits were already written into filterOption, the callback only signals that editing
     * is finished. An inverted range shows an alert and leaves the page open, so the caller never
     * sees it confirmed.
     */
    private fun onDone() {
        if (filterOption.isDateRangeInvalid()) {
            val alert = InfoAlert(
                getText(R.string.date_filter_alert_title),
                getText(R.string.date_filter_alert_message),
                getText(R.string.date_filter_alert_ok))
            alert.show()
        } else {
            onFilterUpdated()
            hideAction()
        }
    }

    private fun onShowDateFilterPopover(node: Node) {
        val popup = JFXPopup()
        // The popover hands back the chosen DateFilterItem, which is applied to filterOption at
        // once.
        val dateFilterPopover = DateFilterPopover(dateFilterItems = DateFilterItem.getDateOptions(), popup=popup) {
            onDateFilterItemSelected(it)
        }

        popup.popupContent = dateFilterPopover.root

        popup.show(node,
            JFXPopup.PopupVPosition.TOP,
            JFXPopup.PopupHPosition.RIGHT,
            40.0,
            0.0)
    }

    /**
     * Rewrites fromDate and toDate so their null pattern matches the chosen kind, keeping any date
     * already set. For example, BETWEEN to FROM keeps fromDate and clears toDate; NONE to BETWEEN
     * sets fromDate to midnight seven days ago and toDate to today's midnight. The UI is then
     * rebuilt from the derived kind, not from the argument.
     */
    private fun onDateFilterItemSelected(dateFilterItem: DateFilterItem) {
        when(dateFilterItem) {
            DateFilterItem.NONE -> {
                with(filterOption) {
                    fromDate = null
                    toDate = null
                }
            }
            DateFilterItem.BEFORE -> {
                with(filterOption) {
                    fromDate = null
                    if (toDate == null) {
                        toDate = makeDate(0)
                    }
                }
            }
            DateFilterItem.BETWEEN -> {
                with(filterOption) {
                    if (fromDate == null) {
                        fromDate = makeDate(-7)
                    }
                    if (toDate == null) {
                        toDate = makeDate(0)
                    }
                }
            }
            DateFilterItem.FROM -> {
                with(filterOption) {
                    if (fromDate == null) {
                        fromDate = makeDate(-7)
                    }
                    toDate = null
                }
            }
        }
        updateUIFromDateFilter(filterOption.makeDateFilterItem())
    }

    /**
     * Stores row 2's date, truncated to midnight, in whichever field row 2 stands for under the
     * current kind.
     */
    private fun onRow2DateSelected() {
        val newDate = clearInterDate(row2DatePicker.date)
        // The kind is derived before the write, so the new date goes to the field row 2 was
        // showing; under NONE the row is hidden and the value is ignored.
        when(filterOption.makeDateFilterItem()) {
            DateFilterItem.NONE -> {
            }
            DateFilterItem.BEFORE -> {
                filterOption.toDate = newDate
            }
            DateFilterItem.BETWEEN -> {
                filterOption.fromDate = newDate
            }
            DateFilterItem.FROM -> {
                filterOption.fromDate = newDate
            }
        }
        updateUIFromDateFilter(filterOption.makeDateFilterItem())
    }

    private fun onRow3DateSelected() {
        // Row 3 only ever edits the end date, whatever the current kind.
        filterOption.toDate = clearInterDate(row3DatePicker.date)
        updateUIFromDateFilter(filterOption.makeDateFilterItem())
    }

    /**
     * Maps the null pattern of the two dates to a kind: no dates gives NONE, only an end gives
     * BEFORE, both give BETWEEN and only a start gives FROM.
     */
    private fun FilterOption.makeDateFilterItem(): DateFilterItem {
        // The four conditions cover every null combination; else is there because a when
        // expression without a subject needs one.
        return when {
            this.fromDate == null && this.toDate == null -> DateFilterItem.NONE
            this.fromDate == null && this.toDate != null -> DateFilterItem.BEFORE
            this.fromDate != null && this.toDate != null -> DateFilterItem.BETWEEN
            this.fromDate != null && this.toDate == null -> DateFilterItem.FROM
            else -> DateFilterItem.NONE
        }
    }

    /**
     * Single entry point for refreshing the form; each branch fully sets the button text and the
     * visibility of both rows for its kind.
     */
    private fun updateUIFromDateFilter(dateFilterItem: DateFilterItem) {

        when(dateFilterItem) {
            DateFilterItem.NONE -> {

                updateStateNone()
            }
            DateFilterItem.BEFORE -> {

                updateStateBefore()
            }
            DateFilterItem.BETWEEN -> {

                updateStateBetween()
            }
            DateFilterItem.FROM -> {

                updateStateFrom()
            }
        }
    }

    /**
     * Hides both date rows; the stored dates stay null because this state is only reached when
     * both are null.
     */
    private fun updateStateNone() {
        popoverMenuButton.text = getText(R.string.date_filter_none)

        row2Label.isHidden = true
        row2DatePicker.isHidden = true
        row2BorderPane.isHidden = true

        row3Label.isHidden = true
        row3DatePicker.isHidden = true
        row3BorderPane.isHidden = true
    }

    /**
     * BEFORE has no start date, so row 2 is relabelled and shows toDate, and row 3 is hidden.
     */
    private fun updateStateBefore() {
        popoverMenuButton.text = getText(R.string.date_filter_before)

        row3Label.isHidden = true
        row3DatePicker.isHidden = true
        row3BorderPane.isHidden = true

        row2Label.isHidden = false
        row2Label.text = getText(R.string.date_filter_date_before)

        row2DatePicker.isHidden = false
        row2DatePicker.date = filterOption.toDate
        row2BorderPane.isHidden = false
    }

    /**
     * Only state showing both rows: row 2 shows fromDate and row 3 shows toDate.
     */
    private fun updateStateBetween() {
        popoverMenuButton.text = getText(R.string.date_filter_between)

        row2Label.isHidden = false
        row2Label.text = getText(R.string.date_filter_date_from)
        row2DatePicker.isHidden = false
        row2DatePicker.date = filterOption.fromDate
        row2BorderPane.isHidden = false

        row3Label.isHidden = false
        row3Label.text = getText(R.string.date_filter_date_to)
        row3DatePicker.isHidden = false
        row3DatePicker.date =  filterOption.toDate
        // Recomputed on every refresh, so correcting either date brings back the normal color.
        row3DatePicker.defaultColor = if (filterOption.isDateRangeInvalid()) {errorColor} else {normalColor}
        row3BorderPane.isHidden = false
    }

    /**
     * Mirrors updateStateBefore but with row 2 labelled as the start and showing fromDate.
     */
    private fun updateStateFrom() {
        popoverMenuButton.text = getText(R.string.date_filter_from)

        row3Label.isHidden = true
        row3DatePicker.isHidden = true
        row3BorderPane.isHidden = true

        row2Label.isHidden = false
        row2Label.text = getText(R.string.date_filter_date_from)
        row2DatePicker.isHidden = false
        row2DatePicker.date = filterOption.fromDate
        row2BorderPane.isHidden = false
    }

    /**
     * Returns today's local midnight shifted by dayOffset days: 0 gives today at 00:00 and -7
     * gives 00:00 a week earlier. Calendar.add carries the shift across month and year boundaries.
     */
    private fun makeDate(dayOffset: Int): Date {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DATE, dayOffset)
        }

        return cal.time
    }

    /**
     * Truncates a picked date to local midnight, so stored dates compare by day only, in the same
     * form makeDate produces.
     */
    private fun clearInterDate(date: Date): Date {

        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.time
    }

    // A range is invalid only when both dates are set and the end is not after the start
    private fun FilterOption.isDateRangeInvalid() : Boolean {
        // A missing end on either side means an open range, which is never treated as invalid.
        val from = fromDate ?: return false
        val to = toDate ?: return false

        // after is strict, so equal dates count as invalid: choosing the same day in both rows
        // gives two identical midnights, and Back shows the alert.
        return if (to.after(from)) {
            false
        } else {
            true
        }
    }
}
