// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): sensor model (String).
package welvavex.jssi.interfaces.sensorproperties;

public interface ISensorModelProperty extends ISensorProperty {
}
