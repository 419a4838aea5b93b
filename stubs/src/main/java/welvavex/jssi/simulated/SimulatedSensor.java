// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the simulated receiver as a sensor; it answers at any Bluetooth address, and all callbacks and events come from one background thread.
package welvavex.jssi.simulated;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import welvavex.jssi.connection.ConnectionParameterType;
import welvavex.jssi.connection.ConnectionSettings;
import welvavex.jssi.connection.ConnectionState;
import welvavex.jssi.connection.ConnectionStateChangedEvent;
import welvavex.jssi.connection.IConnectionParameter;
import welvavex.jssi.connection.IConnectionParameterBluetoothSettings;
import welvavex.jssi.connection.IConnectionStateChangedListener;
import welvavex.jssi.interfaces.AsyncCallback;
import welvavex.jssi.interfaces.AsyncResult;
import welvavex.jssi.interfaces.IIsvDetails;
import welvavex.jssi.interfaces.ISensor;
import welvavex.jssi.interfaces.SsiInterfaceType;

final class SimulatedSensor implements ISensor {
    /** The thread of the simulated receiver, shared by all sensor objects (there is one receiver). */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "jssi-receiver");
        thread.setDaemon(true);
        return thread;
    });

    final IIsvDetails isvDetails;
    final SimulatedPositioning positioning = new SimulatedPositioning(this);
    final SimulatedSurvey survey = new SimulatedSurvey(this);
    final SimulatedPower power = new SimulatedPower(this);
    final SimulatedSatellites satellites = new SimulatedSatellites(this);
    final SimulatedSensorProperties sensorProperties = new SimulatedSensorProperties();
    final SimulatedSubscriptions subscriptions = new SimulatedSubscriptions(this);

    private final List<IConnectionStateChangedListener> connectionStateChangedListeners = new CopyOnWriteArrayList<>();
    private volatile ConnectionState connectionState = ConnectionState.Disconnected;
    private ScheduledFuture<?> powerWatch;

    SimulatedSensor(IIsvDetails isvDetails) {
        this.isvDetails = isvDetails;
    }

    @Override
    public IConnectionParameter createConnectionParameter(ConnectionParameterType type) {
        return new BluetoothSettings();
    }

    @Override
    public Object getInterface(SsiInterfaceType type) {
        switch (type) {
            case SsiSensorProperties: return sensorProperties;
            case SsiPower: return power;
            case SsiPositioning: return positioning;
            case SsiRTKSurvey: return survey;
            case SsiSubscriptions:
            case SsiOptionCode: return subscriptions;
            case SsiSatellites: return satellites;
            default: return null;
        }
    }

    @Override
    public void addConnectionStateChangedListener(IConnectionStateChangedListener listener) {
        connectionStateChangedListeners.add(listener);
    }

    @Override
    public void beginConnect(ConnectionSettings settings, AsyncCallback<Void> callback) {
        post(() -> {
            if (connectionState != ConnectionState.Disconnected) {
                fail(callback, "Sensor is " + connectionState);
                return;
            }
            String address = null;
            for (IConnectionParameter parameter : settings.getParameters()) {
                if (parameter instanceof IConnectionParameterBluetoothSettings) {
                    address = ((IConnectionParameterBluetoothSettings) parameter).getAddress();
                }
            }
            if (address == null || address.isBlank()) {
                fail(callback, "No Bluetooth address to connect to");
                return;
            }
            setConnectionState(ConnectionState.Connecting);
            setConnectionState(ConnectionState.Connected);
            powerWatch = every(1000, power::refresh);
            succeed(callback, null);
        });
    }

    @Override
    public void beginDisconnect(AsyncCallback<Void> callback) {
        post(() -> {
            if (connectionState != ConnectionState.Disconnected) {
                setConnectionState(ConnectionState.Disconnecting);
                powerWatch.cancel(false);
                positioning.stop();
                satellites.stop();
                survey.stop();
                setConnectionState(ConnectionState.Disconnected);
            }
            succeed(callback, null);
        });
    }

    boolean isConnected() {
        return connectionState == ConnectionState.Connected;
    }

    /** Runs the call on the receiver thread, or fails the callback when the sensor is not connected. */
    void whenConnected(AsyncCallback<?> callback, Runnable call) {
        post(() -> {
            if (isConnected()) {
                call.run();
            } else {
                fail(callback, "Sensor is not connected");
            }
        });
    }

    /** Runs the task on the receiver thread; what it throws is printed, as a listener's fault must not stop the receiver. */
    static void post(Runnable task) {
        EXECUTOR.execute(() -> guarded(task));
    }

    static ScheduledFuture<?> every(long periodMillis, Runnable task) {
        return EXECUTOR.scheduleAtFixedRate(() -> guarded(task), 0, periodMillis, TimeUnit.MILLISECONDS);
    }

    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    static <T> void succeed(AsyncCallback<T> callback, T result) {
        callback.onCompleted(AsyncResult.success(result));
    }

    static <T> void fail(AsyncCallback<T> callback, String error) {
        callback.onCompleted(AsyncResult.failure(error));
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        ConnectionStateChangedEvent event = new ConnectionStateChangedEvent(state);
        for (IConnectionStateChangedListener listener : connectionStateChangedListeners) {
            listener.connectionStateChanged(event);
        }
    }

    private static final class BluetoothSettings implements IConnectionParameterBluetoothSettings {
        private String address;

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public void setAddress(String address) {
            this.address = address;
        }
    }
}
