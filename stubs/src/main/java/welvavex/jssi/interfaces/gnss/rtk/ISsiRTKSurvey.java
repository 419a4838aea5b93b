// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the RTK survey (corrections) interface of a sensor.
package welvavex.jssi.interfaces.gnss.rtk;

import welvavex.jssi.interfaces.AsyncCallback;

public interface ISsiRTKSurvey {
    ICorrectionDataSource createCorrectionDataSource(CorrectionDataSourceType type);
    ILinkParameter createLinkParameter(LinkParameterType type);
    IDatumTransformationTimeDependent createDatumTransformation();
    void addSurveyStateListener(ISurveyStateListener listener);
    void addCorrectionDataReceivedListener(ICorrectionDataReceivedListener listener);
    void beginStartSurvey(SurveySettings settings, AsyncCallback<Void> callback);
}
