// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): format of NTRIP correction data.
package welvavex.jssi.interfaces.gnss.rtk;

public enum CorrectionDataFormat {
    CMRXVRS, RTCMVRS
}
