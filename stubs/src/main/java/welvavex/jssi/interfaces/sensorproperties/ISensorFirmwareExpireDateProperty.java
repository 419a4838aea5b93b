// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): firmware expiry date (Date).
package welvavex.jssi.interfaces.sensorproperties;

public interface ISensorFirmwareExpireDateProperty extends ISensorProperty {
}
