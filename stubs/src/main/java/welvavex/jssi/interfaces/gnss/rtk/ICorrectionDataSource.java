// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a correction source of a survey.
package welvavex.jssi.interfaces.gnss.rtk;

public interface ICorrectionDataSource {
}
