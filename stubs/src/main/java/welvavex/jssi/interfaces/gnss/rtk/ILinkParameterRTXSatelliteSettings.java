// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): corrections received by the receiver from satellite.
package welvavex.jssi.interfaces.gnss.rtk;

public interface ILinkParameterRTXSatelliteSettings extends ILinkParameter {
}
