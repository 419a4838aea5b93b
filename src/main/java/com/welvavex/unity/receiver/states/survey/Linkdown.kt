/*
 * Survey state built from the library's LinkDown value, and as a data class it compares by
 * description.
 */
package com.welvavex.unity.receiver.states.survey

data class Linkdown(val description: String) : ReceiverSurveyState()
