// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): installed memory in bytes (Long).
package welvavex.jssi.interfaces.sensorproperties;

public interface IInstalledMemoryProperty extends ISensorProperty {
}
