// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the driver manager that can load drivers by name.
package welvavex.jssi.interfaces;

public interface IDriverManagerEx extends IDriverManager {
    void loadDriver(String name);
}
