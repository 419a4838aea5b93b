// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the driver manager; every driver it loads drives the one simulated receiver.
package welvavex.jssi.simulated;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welvavex.jssi.interfaces.IDriver;
import welvavex.jssi.interfaces.IDriverManagerEx;
import welvavex.jssi.interfaces.IIsvDetails;
import welvavex.jssi.interfaces.ISensor;

public final class SimulatedDriverManager implements IDriverManagerEx {
    private final IIsvDetails isvDetails;
    private final List<Driver> drivers = new CopyOnWriteArrayList<>();

    public SimulatedDriverManager(IIsvDetails isvDetails) {
        this.isvDetails = isvDetails;
    }

    @Override
    public void loadDriver(String name) {
        for (Driver driver : drivers) {
            if (driver.name.equals(name)) {
                return;
            }
        }
        drivers.add(new Driver(name));
    }

    @Override
    public List<IDriver> getLoadedDrivers() {
        return new ArrayList<>(drivers);
    }

    private final class Driver implements IDriver {
        private final String name;

        private Driver(String name) {
            this.name = name;
        }

        @Override
        public ISensor createSensor() {
            return new SimulatedSensor(isvDetails);
        }
    }
}
