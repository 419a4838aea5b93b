package com.welvavex.experimental.framework.widgets

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javafx.scene.control.ComboBox
import javafx.util.StringConverter

/**
 * A time-of-day picker on plain JavaFX controls (JFoenix's JFXTimePicker gets no skin on JavaFX
 * 21): an editable combo box listing the times in 15-minute steps, shown and typed as HH:mm.
 */
class TimePicker : ComboBox<LocalTime>() {
    init {
        isEditable = true
        items.addAll(generateSequence(LocalTime.MIDNIGHT) { it.plusMinutes(15) }.take(24 * 4))
        converter = object : StringConverter<LocalTime>() {
            override fun toString(time: LocalTime?): String = time?.format(FORMAT) ?: ""

            // Text that still shows the current value keeps it (with its seconds); text that is
            // no time keeps the current value too.
            override fun fromString(text: String?): LocalTime? = when {
                text.isNullOrBlank() -> null
                text == toString(value) -> value
                else -> runCatching { LocalTime.parse(text.trim(), PARSE_FORMAT) }.getOrDefault(value)
            }
        }
    }

    companion object {
        private val FORMAT = DateTimeFormatter.ofPattern("HH:mm")
        private val PARSE_FORMAT = DateTimeFormatter.ofPattern("H:mm")
    }
}
