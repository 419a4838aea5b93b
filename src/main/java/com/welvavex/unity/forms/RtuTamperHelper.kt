/*
 * Supplies the countdown length for the tamper and add workflows in seconds or milliseconds,
 * chosen by a flag that defaults to the tamper workflow. It also turns a count of seconds left
 * into localized plural minute and second text, wrapped in an estimated-time-remaining message.
 * The two duration getters are read from the same constants, so the seconds and millisecond values
 * always agree for a given flag.
 */
package com.welvavex.unity.forms

import com.welvavex.common.Platform
import com.welvavex.unity.R

object RtuTamperHelper {
    private const val TAMPER_WORKFLOW_PROGRESS_TIMER_PERIOD = 300 // 5 minutes in seconds
    private const val TAMPER_WORKFLOW_PROGRESS_TIMER_MILLIS =
        TAMPER_WORKFLOW_PROGRESS_TIMER_PERIOD * 1000L // ms

    /**
     * The add workflow runs twice as long as the tamper workflow: 600 seconds, or 600000 ms.
     */
    private const val ADD_WORKFLOW_PROGRESS_TIMER_PERIOD = TAMPER_WORKFLOW_PROGRESS_TIMER_PERIOD * 2 // 10 minutes in seconds
    private const val ADD_WORKFLOW_PROGRESS_TIMER_MILLIS =
        ADD_WORKFLOW_PROGRESS_TIMER_PERIOD * 1000L // ms

    fun getProgressTimerPeriod(isAddWorkFlow:Boolean = false): Int {
        return if (isAddWorkFlow) {
            ADD_WORKFLOW_PROGRESS_TIMER_PERIOD
        } else {
            TAMPER_WORKFLOW_PROGRESS_TIMER_PERIOD
        }
    }

    fun getProgressTimerMillis(isAddWorkFlow:Boolean = false): Long {
        return if (isAddWorkFlow) {
            ADD_WORKFLOW_PROGRESS_TIMER_MILLIS
        } else {
            TAMPER_WORKFLOW_PROGRESS_TIMER_MILLIS
        }
    }

    fun formatTimeRemainingString(secondsRemaining: Int): String {
        // The modulo drops whole hours, so 3725 seconds gives 2 minutes here and 5 seconds below,
        // with the hour lost.
        val minutesRemaining = (secondsRemaining % 3600) / 60
        val minutesString = Platform.getInstance().getQuantityString(R.plurals.rtu_tamper_estimated_minutes,minutesRemaining,
            minutesRemaining) as String
        // This local shadows the parameter and holds only the seconds left after whole minutes.
        val secondsRemaining = secondsRemaining % 60
        val secondsString = Platform.getInstance().getQuantityString(R.plurals.rtu_tamper_estimated_seconds,secondsRemaining,
            secondsRemaining) as String
        return "$minutesString $secondsString"
    }

    fun getEstimatedTimeRemainingString(secondsRemaining: Int): String {
        // The formatted "minutes seconds" text is passed as the argument of the remaining-time
        // string resource.
        return Platform.getInstance().getString(R.string.rtu_tamper_estimated_time_remaining,formatTimeRemainingString(secondsRemaining))
    }
}
