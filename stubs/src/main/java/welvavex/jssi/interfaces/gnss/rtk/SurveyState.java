// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): state of a survey.
package welvavex.jssi.interfaces.gnss.rtk;

public enum SurveyState {
    Starting, Running, NotRunning, Ending, LinkDown
}
