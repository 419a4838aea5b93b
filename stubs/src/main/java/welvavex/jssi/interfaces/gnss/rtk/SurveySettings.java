// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): what a survey receives corrections from and over.
package welvavex.jssi.interfaces.gnss.rtk;

import java.util.List;

public class SurveySettings {
    private final ILinkParameter linkParameter;
    private final ICorrectionDataSource correctionDataSource;

    /** The third argument holds further survey options; the stand-in's receiver takes none. */
    public SurveySettings(ILinkParameter linkParameter, ICorrectionDataSource correctionDataSource, List<Object> options) {
        this(linkParameter, correctionDataSource, options, null);
    }

    /** The stand-in's receiver already gives its coordinates in the target frame, so the transformation changes nothing. */
    public SurveySettings(ILinkParameter linkParameter, ICorrectionDataSource correctionDataSource, List<Object> options,
                          IDatumTransformationTimeDependent datumTransformation) {
        this.linkParameter = linkParameter;
        this.correctionDataSource = correctionDataSource;
    }

    public ILinkParameter getLinkParameter() {
        return linkParameter;
    }

    public ICorrectionDataSource getCorrectionDataSource() {
        return correctionDataSource;
    }
}
