// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): serial number (String).
package welvavex.jssi.interfaces.sensorproperties;

public interface ISensorSerialNumberProperty extends ISensorProperty {
}
