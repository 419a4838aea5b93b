/*
 * Builds a new ReceiverSurveyState on each call, with the description set to the matching
 * SurveyState constant's name.
 */
package com.welvavex.unity.receiver.states.survey

import welvavex.jssi.interfaces.gnss.rtk.SurveyState

fun SurveyState.toReceiverSurveyState(): ReceiverSurveyState {
    return when(this) {
        SurveyState.Starting -> Starting("Starting")
        SurveyState.Running -> Running("Running")
        SurveyState.NotRunning -> NotRunning("NotRunning")
        SurveyState.Ending -> Ending("Ending")
        // The class is spelled Linkdown, but its description keeps the enum's LinkDown spelling.
        SurveyState.LinkDown -> Linkdown("LinkDown")
    }
}
