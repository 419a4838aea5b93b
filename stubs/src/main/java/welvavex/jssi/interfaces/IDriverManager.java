// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the driver manager.
package welvavex.jssi.interfaces;

import java.util.List;

public interface IDriverManager {
    List<IDriver> getLoadedDrivers();
}
