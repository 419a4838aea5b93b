// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): sensor name (String).
package welvavex.jssi.interfaces.sensorproperties;

public interface ISensorNameProperty extends ISensorProperty {
}
