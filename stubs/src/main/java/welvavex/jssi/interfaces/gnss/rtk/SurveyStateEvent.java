// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a change of the survey state.
package welvavex.jssi.interfaces.gnss.rtk;

public class SurveyStateEvent {
    private final SurveyState surveyState;

    public SurveyStateEvent(SurveyState surveyState) {
        this.surveyState = surveyState;
    }

    public SurveyState getSurveyState() {
        return surveyState;
    }
}
