// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the satellites of the simulated receiver, from its settings (ReceiverConfig: satellite.<number> = <SatelliteType> <snr1> <snr2> <snr2C> <snr5>, 0 = signal not tracked).
package welvavex.jssi.simulated;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import welvavex.jssi.interfaces.AsyncCallback;
import welvavex.jssi.interfaces.gnss.satellites.ISatelliteMaskParameter;
import welvavex.jssi.interfaces.gnss.satellites.ISatelliteUpdateListener;
import welvavex.jssi.interfaces.gnss.satellites.ISsiSatellites;
import welvavex.jssi.interfaces.gnss.satellites.Satellite;
import welvavex.jssi.interfaces.gnss.satellites.SatelliteMask;
import welvavex.jssi.interfaces.gnss.satellites.SatelliteMaskParameterType;
import welvavex.jssi.interfaces.gnss.satellites.SatelliteType;
import welvavex.jssi.interfaces.gnss.satellites.SatelliteUpdateContainer;
import welvavex.jssi.interfaces.gnss.satellites.SatelliteUpdateEvent;

final class SimulatedSatellites implements ISsiSatellites {
    private final SimulatedSensor sensor;
    private final List<ISatelliteUpdateListener> satelliteUpdateListeners = new CopyOnWriteArrayList<>();
    private volatile SatelliteMask mask = new SatelliteMask(new ArrayList<>());
    private ScheduledFuture<?> stream;

    SimulatedSatellites(SimulatedSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void addSatelliteUpdateListener(ISatelliteUpdateListener listener) {
        satelliteUpdateListeners.add(listener);
    }

    @Override
    public void startSatelliteStreaming() {
        if (!sensor.isConnected()) {
            throw new IllegalStateException("Sensor is not connected");
        }
        SimulatedSensor.post(this::start);
    }

    @Override
    public void beginStartSatelliteStreaming(AsyncCallback<Void> callback) {
        sensor.whenConnected(callback, () -> {
            start();
            SimulatedSensor.succeed(callback, null);
        });
    }

    @Override
    public List<SatelliteMaskParameterType> listSupportedSatelliteMaskParameterTypes() {
        return Arrays.asList(SatelliteMaskParameterType.values());
    }

    @Override
    public SatelliteMask getSatelliteMask() {
        return mask;
    }

    @Override
    public ISatelliteMaskParameter createSatelliteMaskParameter(SatelliteMaskParameterType type) {
        return () -> type;
    }

    @Override
    public void beginSetSatelliteMask(SatelliteMask mask, AsyncCallback<Void> callback) {
        sensor.whenConnected(callback, () -> {
            this.mask = mask;
            SimulatedSensor.succeed(callback, null);
        });
    }

    boolean tracksSbas() {
        return mask.getParameters().stream().anyMatch(parameter -> parameter.getType() == SatelliteMaskParameterType.TrackSBAS);
    }

    void stop() {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    /** The satellites in view; SBAS satellites are used only while the mask tracks SBAS. */
    static List<Satellite> satellites(ReceiverConfig config, boolean tracksSbas) {
        List<Satellite> satellites = new ArrayList<>();
        for (Map.Entry<String, String> entry : config.group("satellite").entrySet()) {
            String[] fields = entry.getValue().split("\\s+");
            SatelliteType type = SatelliteType.valueOf(fields[0]);
            double[] snr = new double[4];
            for (int i = 0; i < snr.length && i + 1 < fields.length; i++) {
                snr[i] = Double.parseDouble(fields[i + 1]);
            }
            boolean enabled = type != SatelliteType.SBAS || tracksSbas;
            satellites.add(new Satellite(type, Integer.parseInt(entry.getKey()), snr[0], snr[1], snr[2], snr[3], enabled && snr[0] > 0, enabled));
        }
        return satellites;
    }

    private void start() {
        if (stream == null) {
            stream = SimulatedSensor.every(1000, () -> {
                SatelliteUpdateEvent event = new SatelliteUpdateEvent(new SatelliteUpdateContainer(satellites(ReceiverConfig.load(), tracksSbas())));
                for (ISatelliteUpdateListener listener : satelliteUpdateListeners) {
                    listener.onUpdate(event);
                }
            });
        }
    }
}
