// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a property of the sensor.
package welvavex.jssi.interfaces.sensorproperties;

public interface ISensorProperty {
    Object getValue();
}
