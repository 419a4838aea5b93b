package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.TimePicker
import com.welvavex.experimental.framework.widgets.defaultColor
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.createCopyableLabel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import javafx.scene.Node
import javafx.scene.control.DatePicker
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

/**
 * Displays a date and time value in a form cell.
 */
class FxTypeViewDate : FxTypeView<TypeDate>(FxTypeDate()) {

    // Properties key set on the pickers while they are updated programmatically, so their value listeners are skipped
    private val PAUSE_EVENTS = "PAUSE_EVENTS"

    private class FxTypeDate : TypeDate()

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        val label = createCopyableLabel(baseAbstractType.getDisplayString(customFieldData?.attributeDefinition, customFieldData?.value))
        label.maxWidth = Double.MAX_VALUE
        label.styleClass.add(STYLE_CLASS)
        label.padding = EdgeInsets.only(8.0)
        return FormCellUtils.makeFormCellWithContentNode(customFieldData, label, true, featureDetail = featureDetail)
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {
        // Delegates with a callback that does nothing, so edits still update customFieldData but
        // notify no one.
        return createEditableView(customFieldData, geometryType, featureDetail, create) { Unit }
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean, onFieldValueChanged: (CustomFieldData) -> Unit): Node {
        val mainBox = HBox()
        var initialDate: LocalDate? = null
        var initialTime: LocalTime? = null

        // Parse the existing value and setup the DatePicker and TimePicker to represent the
        // corresponding date and time. If there's no value, both pickers will be empty.
        val date = customFieldData?.value as? Date
        date?.let {
            // Both parts are read in the system default zone, so the same instant can show a
            // different date or time on machines in different zones. Writes use the same zone.
            initialDate = Instant.ofEpochMilli(it.time).atZone(ZoneId.systemDefault()).toLocalDate()
            initialTime = Instant.ofEpochMilli(it.time).atZone(ZoneId.systemDefault()).toLocalTime()
        }

        // Declared ahead of the date picker because its listener refers to the time picker. Both
        // pickers get their initial values before any listener is added, so building the view
        // never reports a field change.
        lateinit var timePicker: TimePicker

        val datePicker = DatePicker()
        datePicker.maxWidth = 140.0
        datePicker.value = initialDate
        datePicker.styleClass.add(STYLE_CLASS)
        datePicker.defaultColor = Colors.blue[500].fx
        datePicker.valueProperty().addListener { _, _, newValue ->
            // Don't fire a field change update while events are paused during a programmatic update of the pickers:
            if (!datePicker.properties.containsKey(PAUSE_EVENTS)) {
                // The user has updated the date. If there isn't a time selected,
                // show the time picker to encourage them to pick both at once...
                if (newValue != null && timePicker.value != null) {
                    val localDateTime = LocalDateTime.of(newValue, timePicker.value)
                    val newFieldValue = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant())

                    // Only update the field value if it has actually changed:
                    if (customFieldData?.value != newFieldValue) {
                        customFieldData?.value = newFieldValue
                        customFieldData?.let(onFieldValueChanged)
                    }
                } else if (timePicker.value == null) {
                    // If we don't yet have a time specified, show the time picker for the user:
                    timePicker.show()
                }
            }
        }
        datePicker.setOnHiding {
            // When the date picker is dismissed, return focus to the cell parent:
            datePicker.requestFocusForParent(customFieldData, mainBox)
        }

        timePicker = TimePicker()
        timePicker.maxWidth = 120.0
        timePicker.value = initialTime
        timePicker.styleClass.add(STYLE_CLASS)
        timePicker.defaultColor = Colors.blue[500].fx
        timePicker.valueProperty().addListener { _, _, newValue ->
            // Only update while the time picker isn't showing; otherwise the value is sent when it hides:
            if (!timePicker.properties.containsKey(PAUSE_EVENTS) && !timePicker.isShowing && datePicker.value != null && newValue != null) {
                val localDateTime = LocalDateTime.of(datePicker.value, newValue)
                val newFieldValue = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant())
                // Only update if the field value has actually changed:
                if (customFieldData?.value != newFieldValue) {
                    customFieldData?.value = newFieldValue
                    customFieldData?.let(onFieldValueChanged)
                }
            }
        }
        // This is where a time picked in the popup is reported, because the value listener skips
        // changes while the popup is showing. Nothing is sent unless both pickers hold a value.
        timePicker.setOnHiding {
            datePicker.value?.let {
                timePicker.value?.let {
                    // When the time picker is hiding, send the updated value:
                    val localDateTime = LocalDateTime.of(datePicker.value, timePicker.value)
                    val newFieldValue = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant())
                    // Only update if the field value has actually changed:
                    if (customFieldData?.value != newFieldValue) {
                        customFieldData?.value = newFieldValue
                        customFieldData?.let(onFieldValueChanged)
                    }
                }
            }
            // When the time picker is dismissed, return focus to the cell parent:
            timePicker.requestFocusForParent(customFieldData, mainBox)
        }

        mainBox.children.addAll(datePicker, timePicker)

        return FormCellUtils.makeFormCellWithContentNode(customFieldData, mainBox, false, create, featureDetail)
    }

    override fun canSetViewValue(): Boolean {
        return true
    }

    override fun setViewValue(node: Node, customFieldData: CustomFieldData?): Boolean {
        val borderPane = getCellParentBorderPane(node)

        // The cell's center must be a BorderPane whose first child is the HBox holding the date
        // picker and then the time picker, in the order they were added. Any other layout returns
        // false and changes nothing.
        if (borderPane?.center != null && (borderPane.center as BorderPane).children[0] is HBox) {
            val hBox = (borderPane.center as BorderPane).children[0] as HBox
            val datePicker = hBox.children[0] as DatePicker
            val timePicker = hBox.children[1] as TimePicker
            // customFieldData must be non-null here, or this throws. A value that is not a Date is
            // treated as no value.
            val newDate = customFieldData!!.value as? Date

            // If there's no new value and both pickers are empty, there's nothing to update:
            if (newDate == null && datePicker.value == null && timePicker.value == null) {
                // Returns true because the view already shows the value, so the request counts as
                // handled.
                return true
            }

            // Determine whether or not the value we're setting has changed from the original value
            // of the node in the UI:
            val dateUpdated: Boolean
            dateUpdated = if (datePicker.value == null || timePicker.value == null) {
                // If either picker is empty, the pickers need updating:
                true
            } else {
                // The pickers' value is converted back to a Date so it can be compared with the
                // new value by epoch milliseconds. The local time keeps sub-second precision, so a
                // value round-tripped through the pickers compares equal.
                val existingUiValue = Date.from(LocalDateTime.of(datePicker.value, timePicker.value).atZone(ZoneId.systemDefault()).toInstant())
                existingUiValue != newDate
            }

            // Only update the views for the date and time pickers if the date has actually changed:
            if (dateUpdated) {
                // If we have a new value to represent, set the date and time values,
                // as well as prompt text for display:
                if (newDate != null) {
                    val localDate = Instant.ofEpochMilli(newDate.time).atZone(ZoneId.systemDefault()).toLocalDate()
                    val localTime = Instant.ofEpochMilli(newDate.time).atZone(ZoneId.systemDefault()).toLocalTime()
                    // The prompt texts use the ISO-8601 strings of the local date and time.
                    datePicker.promptText = localDate.toString()
                    timePicker.promptText = localTime.toString()
                    // Events are paused before either value is set. Otherwise setting the date
                    // first would fire the date listener with the new date and the old time,
                    // reporting an in-between value or opening the time picker. The pause is
                    // cleared only after both values are set.
                    timePicker.properties[PAUSE_EVENTS] = true
                    datePicker.properties[PAUSE_EVENTS] = true
                    datePicker.value = localDate
                    timePicker.value = localTime
                    timePicker.properties.remove(PAUSE_EVENTS)
                    datePicker.properties.remove(PAUSE_EVENTS)
                } else {
                    // Clear the picker nodes:
                    datePicker.promptText = null
                    timePicker.promptText = null
                    timePicker.properties[PAUSE_EVENTS] = true
                    datePicker.properties[PAUSE_EVENTS] = true
                    datePicker.value = null
                    timePicker.value = null
                    timePicker.properties.remove(PAUSE_EVENTS)
                    datePicker.properties.remove(PAUSE_EVENTS)
                }
            }

            return true
        }

        return false
    }

    companion object {
        /** CSS style class for the view */
        const val STYLE_CLASS = "form-cell-value"
    }
}
