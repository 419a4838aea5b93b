package com.welvavex.unity.location

import java.util.Calendar

/**
 * The local date and time at which it was made, split into its fields; the month counts from 0,
 * as Calendar's does.
 */
class Timestamp {
    private val calendar = Calendar.getInstance()

    val year: Int get() = calendar.get(Calendar.YEAR)
    val month: Int get() = calendar.get(Calendar.MONTH)
    val day: Int get() = calendar.get(Calendar.DAY_OF_MONTH)
    val hour: Int get() = calendar.get(Calendar.HOUR_OF_DAY)
    val minute: Int get() = calendar.get(Calendar.MINUTE)
    val second: Int get() = calendar.get(Calendar.SECOND)
    val milliseconds: Int get() = calendar.get(Calendar.MILLISECOND)
}
