// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a loaded receiver driver.
package welvavex.jssi.interfaces;

public interface IDriver {
    ISensor createSensor();
}
