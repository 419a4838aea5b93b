/*
 * Survey state holding its label, and as a data class two instances with equal descriptions are
 * equal.
 */
package com.welvavex.unity.receiver.states.survey

data class Starting(val description: String) : ReceiverSurveyState()
