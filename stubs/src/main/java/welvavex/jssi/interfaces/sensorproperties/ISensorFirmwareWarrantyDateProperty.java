// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): firmware warranty date (Date).
package welvavex.jssi.interfaces.sensorproperties;

public interface ISensorFirmwareWarrantyDateProperty extends ISensorProperty {
}
