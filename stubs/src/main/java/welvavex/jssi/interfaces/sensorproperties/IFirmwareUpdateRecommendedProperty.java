// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): whether a firmware update is recommended (Boolean).
package welvavex.jssi.interfaces.sensorproperties;

public interface IFirmwareUpdateRecommendedProperty extends ISensorProperty {
}
