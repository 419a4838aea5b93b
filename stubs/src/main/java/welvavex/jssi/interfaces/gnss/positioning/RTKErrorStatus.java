// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): reasons why RTK is not available.
package welvavex.jssi.interfaces.gnss.positioning;

public enum RTKErrorStatus {
    RadioLinkDown, DataNotSynced, NoBaseStation, NewBaseStationDetectedWait, LowRefStationSVSignalStrength, LowRoverSVSignalStrength, WaitingForL2BaseData, WaitingForL2SVsAtRover, RMSExceedsLimit, PDOPExceedsMask, RTKUnableToInitialize, LessThan5SVs, InsufficientAveraging, InsufficientL2Measurement, NoRTXOffshore
}
