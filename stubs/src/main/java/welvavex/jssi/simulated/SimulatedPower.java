// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the power source of the simulated receiver, from its settings (ReceiverConfig: externalPower = Ok|Critical, or batteryLevel in percent and charging = true|false).
package welvavex.jssi.simulated;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welvavex.jssi.interfaces.AsyncCallback;
import welvavex.jssi.interfaces.power.BatteryChargingState;
import welvavex.jssi.interfaces.power.BatteryState;
import welvavex.jssi.interfaces.power.ExternalPowerState;
import welvavex.jssi.interfaces.power.IExternalPower;
import welvavex.jssi.interfaces.power.IInternalBattery;
import welvavex.jssi.interfaces.power.IPowerSource;
import welvavex.jssi.interfaces.power.IPowerSourceChangedListener;
import welvavex.jssi.interfaces.power.ISsiPower;
import welvavex.jssi.interfaces.power.PowerSourceChangedEvent;
import welvavex.jssi.interfaces.power.PowerSourceType;

final class SimulatedPower implements ISsiPower {
    private static final int LOW_LEVEL = 20;
    private static final int CRITICAL_LEVEL = 5;

    private final SimulatedSensor sensor;
    private final List<IPowerSourceChangedListener> powerSourceChangedListeners = new CopyOnWriteArrayList<>();
    private IPowerSource current;

    SimulatedPower(SimulatedSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void addCurrentPowerSourceChangedListener(IPowerSourceChangedListener listener) {
        powerSourceChangedListeners.add(listener);
    }

    @Override
    public void beginGetCurrentPowerSource(AsyncCallback<IPowerSource> callback) {
        sensor.whenConnected(callback, () -> SimulatedSensor.succeed(callback, read(ReceiverConfig.load())));
    }

    /** Reads the power source again (each second while connected) and tells the listeners when it has changed. */
    void refresh() {
        IPowerSource source = read(ReceiverConfig.load());
        boolean changed = current != null && !current.equals(source);
        current = source;
        if (changed) {
            PowerSourceChangedEvent event = new PowerSourceChangedEvent(source);
            for (IPowerSourceChangedListener listener : powerSourceChangedListeners) {
                listener.onPowerSourceChanged(event);
            }
        }
    }

    private static IPowerSource read(ReceiverConfig config) {
        String external = config.text("externalPower");
        Double level = config.number("batteryLevel");
        if (external == null && level != null) {
            int percent = (int) Math.round(level);
            BatteryState state = percent <= CRITICAL_LEVEL ? BatteryState.Critical
                    : percent <= LOW_LEVEL ? BatteryState.Low : BatteryState.Ok;
            Boolean charging = config.flag("charging");
            BatteryChargingState chargingState = charging == null ? BatteryChargingState.NotSupported
                    : charging ? BatteryChargingState.Charging : BatteryChargingState.NotCharging;
            return new InternalBattery(state, chargingState, percent);
        }
        return new ExternalPower(external == null ? ExternalPowerState.Unknown : ExternalPowerState.valueOf(external));
    }

    private record InternalBattery(BatteryState batteryState, BatteryChargingState batteryChargingState, int level)
            implements IInternalBattery {
        @Override
        public PowerSourceType getPowerSourceType() {
            return PowerSourceType.InternalBattery;
        }

        @Override
        public BatteryState getBatteryState() {
            return batteryState;
        }

        @Override
        public BatteryChargingState getBatteryChargingState() {
            return batteryChargingState;
        }

        @Override
        public int getLevel() {
            return level;
        }
    }

    private record ExternalPower(ExternalPowerState externalPowerState) implements IExternalPower {
        @Override
        public PowerSourceType getPowerSourceType() {
            return PowerSourceType.ExternalPower;
        }

        @Override
        public ExternalPowerState getExternalPowerState() {
            return externalPowerState;
        }
    }
}
