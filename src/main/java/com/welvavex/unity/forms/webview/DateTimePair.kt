package com.welvavex.unity.forms.webview

import java.io.Serializable

/**
 * A data class representing a pair of date and time values.
 *
 * This class is useful for associating a `LocalDate` with a `LocalTime` or any other types you want to associate.
 * It can be used in various contexts where you need to store and work with date and time values together.
 *
 * @param D The type for the local date (e.g., `LocalDate`).
 * @param T The type for the local time (e.g., `LocalTime`).
 * @property localDate The date component of the pair.
 * @property localTime The time component of the pair.
 */
data class DateTimePair<D, T>(
    val localDate: D,
    val localTime: T
) : Serializable
