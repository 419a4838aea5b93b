// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the sensor properties interface.
package welvavex.jssi.interfaces.sensorproperties;

public interface ISsiSensorProperties {
    /** Returns the property of that interface type, or null when the sensor has none. */
    ISensorProperty getProperty(Class<?> propertyType);
}
