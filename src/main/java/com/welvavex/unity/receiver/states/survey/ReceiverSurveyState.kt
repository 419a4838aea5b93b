/*
 * Sealed base of the five survey data classes, each of which holds a description string.
 */
package com.welvavex.unity.receiver.states.survey

sealed class ReceiverSurveyState {
    override fun toString(): String {
        return when(this) {
            is Starting -> description
            is Running -> description
            is NotRunning -> description
            is Ending -> description
            is Linkdown -> description
        }
    }
}
