// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the link a survey receives corrections over.
package welvavex.jssi.interfaces.gnss.rtk;

public interface ILinkParameter {
}
