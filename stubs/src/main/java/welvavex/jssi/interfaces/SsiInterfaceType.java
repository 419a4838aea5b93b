// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the interfaces a sensor offers.
package welvavex.jssi.interfaces;

public enum SsiInterfaceType {
    SsiSensorProperties, SsiPower, SsiPositioning, SsiRTKSurvey, SsiSubscriptions, SsiOptionCode, SsiSatellites
}
