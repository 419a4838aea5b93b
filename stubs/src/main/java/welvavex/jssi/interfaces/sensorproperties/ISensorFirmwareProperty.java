// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): firmware version (String).
package welvavex.jssi.interfaces.sensorproperties;

public interface ISensorFirmwareProperty extends ISensorProperty {
}
