// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): how to connect a sensor.
package welvavex.jssi.connection;

import java.util.ArrayList;
import java.util.List;

public class ConnectionSettings {
    private final List<IConnectionParameter> parameters;

    public ConnectionSettings(ConnectionType connectionType, List<? extends IConnectionParameter> parameters) {
        this.parameters = new ArrayList<>(parameters);
    }

    public List<IConnectionParameter> getParameters() {
        return parameters;
    }
}
