// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): status of an NTRIP stream.
package welvavex.jssi.interfaces.gnss.rtk;

public enum GPRSNTRIPStartStatus {
    StartNTRIP, StopNTRIP
}
