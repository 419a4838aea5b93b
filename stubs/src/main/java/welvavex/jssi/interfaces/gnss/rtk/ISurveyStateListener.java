// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for survey state changes.
package welvavex.jssi.interfaces.gnss.rtk;

public interface ISurveyStateListener {
    void onSurveyState(SurveyStateEvent event);
}
