// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): access to the driver manager.
package welvavex.jssi.interfaces;

import welvavex.jssi.simulated.SimulatedDriverManager;

public final class DriverManagerInstance {
    private static SimulatedDriverManager instance;

    private DriverManagerInstance() {
    }

    public static synchronized IDriverManager getInstance(IIsvDetails isvDetails) {
        if (instance == null) {
            instance = new SimulatedDriverManager(isvDetails);
        }
        return instance;
    }
}
