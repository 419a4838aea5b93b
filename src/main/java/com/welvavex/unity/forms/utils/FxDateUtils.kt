/*
 * Formats dates and times in the default locale's SHORT style, turning a null date into an empty
 * string. Each instance builds its three formatters once, while formatTimeWithSeconds creates a
 * MEDIUM time formatter on every call.
 */
package com.welvavex.unity.forms.utils

import com.welvavex.common.util.BaseDateUtils
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class FxDateUtils : BaseDateUtils() {
    /**
     * The default locale is read when the instance is built, so later locale changes do not reach
     * these three formatters.
     */
    private val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())

    /**
     * This returns the shared instance, so a caller changing it, for example its time zone,
     * changes what formatDate produces.
     */
    fun getDateFormat(): DateFormat {
        return dateFormat
    }

    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    fun getTimeFormat(): DateFormat {
        return timeFormat
    }

    private val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())

    fun getDateTimeFormat(): DateFormat {
        return dateTimeFormat
    }

    override fun formatDateAndTime(date: Date?): String {
        return if(date==null) "" else dateTimeFormat.format(date)
    }

    override fun formatDate(date: Date?): String {
        return if(date==null) "" else dateFormat.format(date)
    }

    override fun formatTime(date: Date?): String {
        return if(date==null) "" else timeFormat.format(date)
    }

    override fun formatTimeWithSeconds(date: Date?): String {
        // This formatter is built on every call, so it follows the default locale at the time of
        // the call.
        return if(date==null) "" else DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date)
    }
}
