// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a time-dependent datum transformation of a survey.
package welvavex.jssi.interfaces.gnss.rtk;

public interface IDatumTransformationTimeDependent {
    TargetFrame getTargetFrame();
}
